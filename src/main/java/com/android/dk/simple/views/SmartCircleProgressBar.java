package com.android.dk.simple.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Percentage ring for the workout screens: a faint full ring, an arc from twelve o'clock whose
 * color runs from teal to blue along the sweep, and a white dot at the arc's end. Progress is 0 to
 * 100; values outside are clamped (countdown callers can go below 0 or above 100).
 */
public class SmartCircleProgressBar extends View {
    private static final int TRACK_COLOR = 0x4DA0A0A0;
    private static final int START_COLOR = 0xFF30E6CC;
    private static final int END_COLOR = 0xFF3C8CF0;

    private int progress = 0;
    private float strokeWidth;
    private Paint trackPaint;
    private Paint arcPaint;
    private Paint dotPaint;
    private RectF oval = new RectF();

    public SmartCircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartCircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokeWidth = 10 * getResources().getDisplayMetrics().density;

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(TRACK_COLOR);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.WHITE);
    }

    /**
     * Sets the filled share of the ring in percent, clamped to 0..100.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, 100));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The sweep gradient starts at three o'clock. Rotating it by -95 puts its seam just
        // before twelve o'clock, where the arc starts, so the arc's round start cap stays teal.
        SweepGradient gradient = new SweepGradient(w / 2f, h / 2f, START_COLOR, END_COLOR);
        Matrix matrix = new Matrix();
        matrix.setRotate(-95, w / 2f, h / 2f);
        gradient.setLocalMatrix(matrix);
        arcPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Leaves room for the end dot, which is wider than the stroke.
        float radius = Math.min(getWidth(), getHeight()) / 2f - strokeWidth;
        if (radius <= 0) {
            return;
        }

        trackPaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, radius, trackPaint);

        if (progress > 0) {
            arcPaint.setStrokeWidth(strokeWidth);
            oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            float sweepAngle = 360f * progress / 100;
            canvas.drawArc(oval, -90, sweepAngle, false, arcPaint);

            // End dot: the arc end lies at angle -90 + sweep, measured clockwise from three
            // o'clock.
            double angle = Math.toRadians(-90 + sweepAngle);
            float dotX = centerX + (float) (radius * Math.cos(angle));
            float dotY = centerY + (float) (radius * Math.sin(angle));
            canvas.drawCircle(dotX, dotY, strokeWidth * 0.8f, dotPaint);
        }
    }
}
