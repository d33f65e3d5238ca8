package com.android.dk.simple.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round dial for picking a value, e.g. a workout length of 30 to 99 minutes. The scale is a
 * 270-degree arc open at the bottom, from min at lower left clockwise to max at lower right. The
 * user drags the knob around the arc (or taps the arc); the value moves in steps from min, with
 * max as the last stop (30, 35, ..., 95, 99). While the finger is down the value is shown in the
 * middle. setTouch(false) locks the dial, e.g. during a workout.
 */
public class NewWheel extends View {
    private static final float START_ANGLE = 135f;   // lower left, clockwise from three o'clock
    private static final float SWEEP_ANGLE = 270f;
    private static final int TRACK_COLOR = 0xFFE0E0E0;
    private static final int ACTIVE_COLOR = 0xFF30E6CC;
    private static final int LOCKED_COLOR = 0xFFA0A0A0;
    private static final int TICK_COLOR = 0xFFBDBDBD;

    private int minValue = 0;
    private int maxValue = 100;
    private int step = 1;
    private int value = 0;
    private boolean touchEnabled = true;
    private boolean pressed = false;

    private Paint trackPaint;
    private Paint arcPaint;
    private Paint tickPaint;
    private Paint knobPaint;
    private Paint textPaint;
    private RectF oval = new RectF();

    private ValueChangeListener valueChangeListener;

    public interface ValueChangeListener {
        void onValueChange(float value);

        void onPress();

        void onRelease();
    }

    public NewWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(TRACK_COLOR);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(TICK_COLOR);

        knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(ACTIVE_COLOR);
    }

    public void setValueChangeListener(ValueChangeListener listener) {
        this.valueChangeListener = listener;
    }

    /**
     * Sets the range and the step, and puts the dial on min without notifying the listener.
     */
    public void setRange(int min, int max, int step) {
        this.minValue = min;
        this.maxValue = Math.max(min, max);
        this.step = Math.max(1, step);
        this.value = min;
        invalidate();
    }

    /**
     * Enables or locks the dial. A locked dial ignores touches and is drawn in grey.
     */
    public void setTouch(boolean enabled) {
        this.touchEnabled = enabled;
        if (!enabled && pressed) {
            release();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (valueChangeListener != null) {
                    valueChangeListener.onPress();
                }
                trackTouch(event.getX(), event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    trackTouch(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    release();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void release() {
        pressed = false;
        if (valueChangeListener != null) {
            valueChangeListener.onRelease();
        }
        invalidate();
    }

    /**
     * Turns the touch point into a value. The angle is measured from the arc start; in the gap at
     * the bottom it sticks to the end the dial is nearer to, so it never jumps from max to min.
     */
    private void trackTouch(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        if (dx * dx + dy * dy < 1f) {
            return;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        float relative = ((angle - START_ANGLE) % 360f + 360f) % 360f;
        if (relative > SWEEP_ANGLE) {
            relative = fraction() > 0.5f ? SWEEP_ANGLE : 0f;
        }
        float raw = minValue + relative / SWEEP_ANGLE * (maxValue - minValue);

        // Nearest stop: a step from min, or max itself.
        int lower = minValue + (int) ((raw - minValue) / step) * step;
        int upper = Math.min(lower + step, maxValue);
        int newValue = (raw - lower <= upper - raw) ? lower : upper;
        newValue = Math.max(minValue, Math.min(newValue, maxValue));

        if (newValue != value) {
            value = newValue;
            if (valueChangeListener != null) {
                valueChangeListener.onValueChange(value);
            }
            invalidate();
        }
    }

    /**
     * Share of the range the current value covers, 0..1.
     */
    private float fraction() {
        if (maxValue == minValue) {
            return 0f;
        }
        return (value - minValue) / (float) (maxValue - minValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float stroke = size * 0.07f;
        // Leaves room for the knob, which is wider than the ring.
        float radius = size / 2f - stroke * 1.2f;
        if (radius <= 0) {
            return;
        }
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        trackPaint.setStrokeWidth(stroke);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint);

        int color = touchEnabled ? ACTIVE_COLOR : LOCKED_COLOR;
        float sweep = fraction() * SWEEP_ANGLE;
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(color);
        canvas.drawArc(oval, START_ANGLE, sweep, false, arcPaint);

        // One tick inside the ring for every stop.
        tickPaint.setStrokeWidth(Math.max(1f, stroke * 0.15f));
        float tickOuter = radius - stroke;
        float tickInner = radius - stroke * 1.6f;
        for (int v = minValue; ; v += step) {
            // The last stop is max itself, even when it is not a whole step from min.
            v = Math.min(v, maxValue);
            float f = maxValue == minValue ? 0f : (v - minValue) / (float) (maxValue - minValue);
            double a = Math.toRadians(START_ANGLE + f * SWEEP_ANGLE);
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            canvas.drawLine(centerX + tickInner * cos, centerY + tickInner * sin,
                    centerX + tickOuter * cos, centerY + tickOuter * sin, tickPaint);
            if (v >= maxValue) {
                break;
            }
        }

        // Knob at the current value: white disc with a colored rim.
        double knobAngle = Math.toRadians(START_ANGLE + sweep);
        float knobX = centerX + radius * (float) Math.cos(knobAngle);
        float knobY = centerY + radius * (float) Math.sin(knobAngle);
        float knobRadius = stroke * (pressed ? 1.1f : 0.9f);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(Color.WHITE);
        canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);
        knobPaint.setStyle(Paint.Style.STROKE);
        knobPaint.setStrokeWidth(stroke * 0.3f);
        knobPaint.setColor(color);
        canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);

        // While pressed the caller hides its own label, so the dial shows the value itself.
        if (pressed) {
            textPaint.setTextSize(size * 0.22f);
            float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(String.valueOf(value), centerX, baseline, textPaint);
        }
    }
}
