package com.android.dk.simple.live;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.dk.simple.R;

import cn.jzvd.JzvdStd;

/**
 * The live-room player: jiaozi's JzvdStd with a chat overlay (barrageView) over the picture and a
 * viewer count (id live_count) in its top right corner. isFullscreen follows the screen mode.
 */
public class MyJzvdStd extends JzvdStd {
    public BarrageView barrageView;
    public boolean isFullscreen;

    public MyJzvdStd(Context context) {
        super(context);
    }

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs from Jzvd's constructor, so the fields set here have no initializers of their own.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        // Right above the picture, below the controls.
        barrageView = new BarrageView(context);
        addView(barrageView, indexOfChild(textureViewContainer) + 1,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        TextView count = new TextView(context);
        count.setId(R.id.live_count);
        count.setTextColor(Color.WHITE);
        count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        count.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        int m = (int) (8 * getResources().getDisplayMetrics().density);
        lp.setMargins(m, m, m, m);
        addView(count, lp);
    }

    /**
     * A live stream has no length: the seek bar and the time texts are hidden.
     */
    public void initPlayer() {
        progressBar.setVisibility(View.INVISIBLE);
        currentTimeTextView.setVisibility(View.GONE);
        totalTimeTextView.setVisibility(View.GONE);
        bottomProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void setScreenFullscreen() {
        super.setScreenFullscreen();
        isFullscreen = true;
    }

    @Override
    public void setScreenNormal() {
        super.setScreenNormal();
        isFullscreen = false;
    }

    @Override
    public void setScreenTiny() {
        super.setScreenTiny();
        isFullscreen = false;
    }
}
