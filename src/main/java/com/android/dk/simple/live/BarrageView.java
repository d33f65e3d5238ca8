package com.android.dk.simple.live;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Chat overlay ("danmaku") over the live video: each chat line flies once from the right edge to
 * the left and is then removed. Lines take the rows in turn; the viewer's own lines are yellow on
 * a dark band, others white. The view takes no touches, so the player controls stay usable.
 */
public class BarrageView extends FrameLayout {
    private static final int ROWS = 4;
    private static final long FLY_MILLIS = 7000;
    private static final int OWN_COLOR = 0xFFFFCC00;

    private int nextRow = 0;

    public BarrageView(Context context) {
        this(context, null);
    }

    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Shows one chat line. own marks a line the viewer sent. Must run on the UI thread.
     */
    public void addBarrage(String text, boolean own) {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        final TextView line = new TextView(getContext());
        line.setText(text.trim());
        line.setSingleLine(true);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        line.setTextColor(own ? OWN_COLOR : Color.WHITE);
        line.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        int pad = dp(4);
        line.setPadding(pad, 0, pad, 0);
        if (own) {
            line.setBackgroundColor(0x66000000);
        }

        int rowHeight = dp(24);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        lp.topMargin = dp(8) + nextRow * rowHeight;
        nextRow = (nextRow + 1) % ROWS;
        addView(line, lp);

        // Starts just past the right edge and ends once the whole line has left on the left.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        line.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        line.setTranslationX(width);
        line.animate()
                .translationX(-line.getMeasuredWidth())
                .setDuration(FLY_MILLIS)
                .setInterpolator(new LinearInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(line);
                    }
                })
                .start();
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
