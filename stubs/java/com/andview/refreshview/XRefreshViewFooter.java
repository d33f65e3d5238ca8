// Replacement for the XRefreshView library's load-more footer (com.andview.refreshview), written
// for this project from the app's calls; not the library's code.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The row shown under a list: "pull up for more", "loading" or "no more data". */
public class XRefreshViewFooter extends LinearLayout {
    public static final int STATE_READY = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_COMPLETE = 2;

    private final ProgressBar progressBar;
    private final TextView textView;
    private int state = -1;

    public XRefreshViewFooter(Context context) {
        this(context, null);
    }

    public XRefreshViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progressBar, new LayoutParams(dp(20), dp(20)));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(8);
        addView(textView, lp);

        setState(STATE_READY);
    }

    /** Shows one of STATE_READY, STATE_LOADING or STATE_COMPLETE. */
    public void setState(int newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        progressBar.setVisibility(newState == STATE_LOADING ? View.VISIBLE : View.GONE);
        switch (newState) {
            case STATE_LOADING:
                textView.setText("正在加载...");
                break;
            case STATE_COMPLETE:
                textView.setText("没有更多数据了");
                break;
            default:
                textView.setText("上拉加载更多");
                break;
        }
    }

    public int getState() {
        return state;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
