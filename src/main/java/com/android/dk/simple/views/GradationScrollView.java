/*
 * Extends the library's XScrollView so that every scroll position change is also passed to one
 * listener, after the parent has handled it.
 */
package com.android.dk.simple.views;

import android.content.Context;
import android.util.AttributeSet;

public class GradationScrollView extends com.andview.refreshview.XScrollView {
    public OnScrollChangedListener scrollListener = null;

    public GradationScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onScrollChanged2(this, l, t, oldl, oldt);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setScrollViewListener(OnScrollChangedListener scrollViewListener) {
        scrollListener = scrollViewListener;
    }

    public interface OnScrollChangedListener {
        void onScrollChanged2(GradationScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
