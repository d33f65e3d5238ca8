package com.android.dk.simple.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

/**
 * Horizontal ruler for picking a whole value. The scale slides under a fixed marker in the
 * middle; dragging and flinging move it, and it always comes to rest on a tick. Every tick is one
 * step, every 5th is longer and every 10th is long and labeled. The listener hears each new value
 * under the marker, during the drag as well as when the scale settles.
 */
public class RulerView extends View {
    private static final int TICK_COLOR = 0xFFB4B4B4;
    private static final int LABEL_COLOR = 0xFF666666;
    private static final int MARKER_COLOR = 0xFF30E6CC;

    private int minValue = 0;
    private int maxValue = 100;
    private int step = 1;
    private int lastValue = Integer.MIN_VALUE;

    private float density;
    private float tickSpacing;   // px between two ticks
    private float offset;        // px from the minimum to the value under the marker
    private Paint tickPaint;
    private Paint labelPaint;
    private Paint markerPaint;

    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private float lastTouchX;
    private boolean settling;    // true while a fling or snap animation runs

    private OnValueChangeListener onValueChangeListener;

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    public RulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        tickSpacing = 10 * density;

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(TICK_COLOR);
        tickPaint.setStrokeWidth(1 * density);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(LABEL_COLOR);
        labelPaint.setTextSize(12 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(MARKER_COLOR);
        markerPaint.setStrokeWidth(3 * density);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);

        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.onValueChangeListener = listener;
    }

    /**
     * Sets the range and puts the selected value under the marker, without notifying the
     * listener. The selected value is clamped into the range and rounded to a step, e.g. (4, 1,
     * 5000, 1) shows 4 on a scale from 1 to 5000.
     */
    public void setup(int selected, int min, int max, int step) {
        this.step = Math.max(1, step);
        this.minValue = min;
        this.maxValue = Math.max(min, max);
        int value = Math.max(minValue, Math.min(selected, maxValue));
        scroller.forceFinished(true);
        settling = false;
        offset = Math.min(Math.round((value - minValue) / (float) this.step) * tickSpacing, maxOffset());
        lastValue = valueAt(offset);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content height defaults to 64 dp.
        int width = resolveSize((int) (200 * density), widthMeasureSpec);
        int height = resolveSize((int) (64 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2f;
        int tickCount = (maxValue - minValue) / step;

        // Draw only the ticks that fall inside the view.
        int first = Math.max(0, (int) Math.floor((offset - centerX) / tickSpacing));
        int last = Math.min(tickCount, (int) Math.ceil((offset + centerX) / tickSpacing));
        float longTick = height * 0.45f;
        for (int i = first; i <= last; i++) {
            float x = centerX + i * tickSpacing - offset;
            int value = minValue + i * step;
            float length;
            if (value % (10 * step) == 0) {
                length = longTick;
                canvas.drawText(String.valueOf(value), x, longTick + labelPaint.getTextSize() * 1.3f,
                        labelPaint);
            } else if (value % (5 * step) == 0) {
                length = longTick * 0.7f;
            } else {
                length = longTick * 0.45f;
            }
            canvas.drawLine(x, 0, x, length, tickPaint);
        }

        // Fixed marker in the middle, a bit longer than the long ticks.
        canvas.drawLine(centerX, 0, centerX, longTick * 1.15f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                settling = false;
                lastTouchX = event.getX();
                // Keep a surrounding ScrollView from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging right moves the scale right, which shows smaller values.
                moveTo(offset - (event.getX() - lastTouchX));
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (event.getAction() == MotionEvent.ACTION_UP
                        && Math.abs(velocity) > minFlingVelocity) {
                    scroller.fling((int) offset, 0, (int) -velocity, 0,
                            0, (int) maxOffset(), 0, 0);
                    settling = true;
                    postInvalidateOnAnimation();
                } else {
                    snapToTick();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (!settling) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            moveTo(scroller.getCurrX());
            postInvalidateOnAnimation();
        } else {
            settling = false;
            float target = Math.round(offset / tickSpacing) * tickSpacing;
            if (Math.abs(target - offset) < 1.5f) {
                // A snap ends within a pixel of its tick (scroll positions are whole pixels).
                moveTo(target);
            } else {
                // A fling ends anywhere.
                snapToTick();
            }
        }
    }

    private float maxOffset() {
        return (maxValue - minValue) / step * tickSpacing;
    }

    private int valueAt(float position) {
        return minValue + Math.round(position / tickSpacing) * step;
    }

    /**
     * Moves the scale, clamped to the range, and reports the value under the marker if it
     * changed.
     */
    private void moveTo(float position) {
        offset = Math.max(0, Math.min(position, maxOffset()));
        int value = valueAt(offset);
        if (value != lastValue) {
            lastValue = value;
            if (onValueChangeListener != null) {
                onValueChangeListener.onValueChange(value);
            }
        }
        invalidate();
    }

    /**
     * Slides the scale to the nearest tick.
     */
    private void snapToTick() {
        float target = Math.round(offset / tickSpacing) * tickSpacing;
        int distance = Math.round(target - offset);
        if (distance != 0) {
            scroller.startScroll((int) offset, 0, distance, 0, 200);
            settling = true;
            postInvalidateOnAnimation();
        } else {
            moveTo(target);
        }
    }
}
