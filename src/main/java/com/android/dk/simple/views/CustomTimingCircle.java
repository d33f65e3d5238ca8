/*
 * Draws a ProgressBar as a thin full circle with a thicker arc over it that sweeps clockwise from
 * the top in proportion to progress out of 100. onMeasure fixes a square size from a
 * density-scaled diameter plus padding. onDraw draws only these shapes and never calls the
 * ProgressBar drawing.
 */
package com.android.dk.simple.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.android.dk.simple.DKApplication;

import app.util.AppUtils;

@SuppressLint("DrawAllocation")
public class CustomTimingCircle extends ProgressBar {
    private Paint paint;
    private int diameter ;
    private int strokeWidth;

    public CustomTimingCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTimingCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The diameter is 30 times the value AppUtils.getScreenDensity returns for the application
        // context, and it is fixed at construction.
        diameter = (int) (30 * AppUtils.getScreenDensity(DKApplication.getAppContext()));
        strokeWidth = 1;
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(getResources().getColor(2131034301));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, diameter / 2, paint);

        paint.setColor(getResources().getColor(2131034216));
        paint.setStrokeWidth(strokeWidth + 2);
        paint.setAntiAlias(true);
        // getMax is not read; progress 25 gives 0.25 * 360 = 90 degrees.
        float sweepAngle = ((float) getProgress() / 100) * 360;
        RectF oval = new RectF(getPaddingLeft(),
                getPaddingTop(), getPaddingLeft() + diameter + strokeWidth,
                getPaddingTop() + diameter + strokeWidth);
        // A start angle of -90 begins the arc at the top.
        canvas.drawArc(oval, -90, sweepAngle, false, paint);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, and the height reuses the horizontal padding. With
        // diameter 60, stroke 1 and no padding, the view is 61 by 61.
        int width = diameter + strokeWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(width, width);
    }
}
