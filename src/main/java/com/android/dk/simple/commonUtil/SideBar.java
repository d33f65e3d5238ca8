package com.android.dk.simple.commonUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A-Z index bar for the right edge of a list. The letters share the height evenly, with "#" last.
 * Touching or sliding over it highlights the letter under the finger, shows it in the hint
 * TextView and reports each new letter to the listener; lifting the finger hides the hint.
 */
public class SideBar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private static final int LETTER_COLOR = 0xFF666666;
    private static final int CHOSEN_COLOR = 0xFF30E6CC;
    private static final int TOUCH_BACKGROUND = 0x22000000;

    private int chosen = -1;     // index of the touched letter, -1 when not touched
    private Paint paint;
    private TextView hintView;
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The view that shows the touched letter in large type, e.g. a box in the middle of the
     * screen. It is made visible while the bar is touched and hidden afterwards.
     */
    public void setTextView(TextView hintView) {
        this.hintView = hintView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cellHeight = height / (float) LETTERS.length;
        // Letters fill most of their cell but never grow wider than the bar.
        paint.setTextSize(Math.min(cellHeight * 0.7f, width * 0.8f));
        float centerOffset = -(paint.descent() + paint.ascent()) / 2f;
        if (chosen != -1) {
            // A light shade marks the bar while the finger is on it.
            paint.setColor(TOUCH_BACKGROUND);
            canvas.drawRect(0, 0, width, getHeight(), paint);
        }
        for (int i = 0; i < LETTERS.length; i++) {
            boolean isChosen = i == chosen;
            paint.setColor(isChosen ? CHOSEN_COLOR : LETTER_COLOR);
            paint.setFakeBoldText(isChosen);
            float y = getPaddingTop() + cellHeight * i + cellHeight / 2f + centerOffset;
            canvas.drawText(LETTERS[i], width / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int index = height <= 0 ? -1
                : (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
        index = Math.max(0, Math.min(index, LETTERS.length - 1));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (index != chosen) {
                    chosen = index;
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (hintView != null) {
                        hintView.setText(LETTERS[index]);
                        hintView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chosen = -1;
                if (hintView != null) {
                    hintView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }
}
