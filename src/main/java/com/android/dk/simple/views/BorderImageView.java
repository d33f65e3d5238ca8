package com.android.dk.simple.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Round image view with a thin white border, used for avatars and list pictures. Whatever
 * drawable is set (Glide loads into it) is drawn normally, then everything outside the circle is
 * cleared and the border ring is drawn on top.
 */
public class BorderImageView extends AppCompatImageView {
    private static final int BORDER_COLOR = Color.WHITE;
    private static final float BORDER_WIDTH_DP = 2f;

    private Paint maskPaint;
    private Paint borderPaint;
    private Path maskPath;
    private float borderWidth;

    public BorderImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderWidth = BORDER_WIDTH_DP * getResources().getDisplayMetrics().density;

        // Clears the pixels outside the circle (the path is filled inversely).
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStrokeWidth(borderWidth);

        maskPath = new Path();
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);

        // A circle looks best filled, so the default fitCenter becomes centerCrop.
        if (getScaleType() == ScaleType.FIT_CENTER) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        maskPath.reset();
        maskPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // Draw the picture into an offscreen layer so the mask only clears the picture.
        int layer = canvas.saveLayer(0, 0, width, height, null);
        super.onDraw(canvas);
        canvas.drawPath(maskPath, maskPaint);
        canvas.restoreToCount(layer);

        // The ring sits just inside the edge: half the stroke lies inside the radius.
        float radius = Math.min(width, height) / 2f - borderWidth / 2f;
        canvas.drawCircle(width / 2f, height / 2f, radius, borderPaint);
    }
}
