package com.android.dk.simple.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress view: a light background ring and a colored arc that starts at twelve o'clock
 * and sweeps clockwise by value / max of a full turn. The ring is as large as the smaller side of
 * the view allows; callers put their own text in the middle.
 */
public class RoundProgressBar extends View {
    private static final int RING_COLOR = 0xFFE8ECEF;      // background ring
    private static final int PROGRESS_COLOR = 0xFF30E6CC;  // progress arc

    private int max = 100;
    private int value = 0;
    private float strokeWidth;
    private Paint paint;
    private RectF oval = new RectF();

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokeWidth = 8 * getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Sets the value that fills the whole ring. Values below 1 are treated as 1.
     */
    public void setMax(int max) {
        this.max = Math.max(1, max);
        invalidate();
    }

    /**
     * Sets the current value. It is clamped to 0..max when drawn, so the order of setMax and
     * setValue does not matter.
     */
    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        // Half the stroke lies outside the radius, so the radius leaves room for it.
        float radius = Math.min(width, height) / 2f - strokeWidth / 2f;
        if (radius <= 0) {
            return;
        }

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(RING_COLOR);
        canvas.drawCircle(centerX, centerY, radius, paint);

        int shown = Math.max(0, Math.min(value, max));
        if (shown > 0) {
            paint.setColor(PROGRESS_COLOR);
            oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            // -90 degrees is twelve o'clock; e.g. value 5 of max 20 sweeps 90 degrees.
            float sweepAngle = 360f * shown / max;
            canvas.drawArc(oval, -90, sweepAngle, false, paint);
        }
    }
}
