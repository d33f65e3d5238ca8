package com.android.dk.simple.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar standing upright: 0 at the bottom, max at the top. The framework SeekBar is measured,
 * laid out and drawn as if width and height were swapped, and the canvas is rotated by -90 degrees
 * before drawing. Touches are mapped from the y position, and the change listener gets the usual
 * start/progress/stop calls.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The track runs along the height, so the framework gets the sides swapped.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotate so the framework's left-to-right track runs bottom-to-top on screen.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        changeListener = listener;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        updateThumb();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        updateThumb();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                stopTracking();
                break;
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Turns the touch height into progress. The track length excludes the left and right padding,
     * which lie along the track after the rotation, e.g. a touch in the middle of the track gives
     * max / 2.
     */
    private void trackTouch(MotionEvent event) {
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        float fromBottom = getHeight() - event.getY() - getPaddingLeft();
        float scale = Math.max(0f, Math.min(1f, fromBottom / available));
        setProgress(Math.round(scale * getMax()));
    }

    private void stopTracking() {
        setPressed(false);
        if (changeListener != null) {
            changeListener.onStopTrackingTouch(this);
        }
    }

    /**
     * The framework places the thumb using the real (narrow) width. Re-running the size change
     * places it along the height again. Skipped while the view has no size yet (e.g. during
     * construction).
     */
    private void updateThumb() {
        if (getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            invalidate();
        }
    }
}
