/*
 * Hooks the scroll listener of one ListView so that an idle stop on its last row calls onLoadMore,
 * while the loading flag keeps one load from starting until the caller clears it. Call
 * setChildView once the list exists.
 */
package com.android.dk.simple.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A pull-to-refresh layout that also asks for the next page when the user's scroll of its list
 * comes to rest on the last row. A load runs until setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {
    private OnLoadListener onLoadListener;
    /**
     * Stays true after a load starts until the caller calls setLoading(false); until then no
     * further loads are started.
     */
    private boolean loading;

    public interface OnLoadListener {
        void onLoadMore();
    }

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the list's single scroll listener, so a listener set on it elsewhere is replaced.
     */
    public void setChildView(ListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The count check keeps an empty list from asking for more; a running pull refresh
                // also blocks a load.
                if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
                        && view.getLastVisiblePosition() == view.getCount() - 1
                        && !loading && !isRefreshing() && onLoadListener != null) {
                    // Set before the callback, so a callback that finishes at once and calls
                    // setLoading(false) is not overwritten.
                    setLoading(true);
                    onLoadListener.onLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
