// Replacement for the XRefreshView library (com.andview.refreshview), written for this project
// from the app's calls; not the library's code.
package com.andview.refreshview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

/**
 * Pull-to-refresh / load-more container around one content view (usually a RecyclerView or a
 * ScrollView). Pulling down at the top shows a header and calls onRefresh; reaching (or pulling
 * up at) the bottom calls onLoadMore. The caller ends each with stopRefresh / stopLoadMore.
 */
public class XRefreshView extends FrameLayout {

    /** Callbacks for refresh, load-more and header movement. */
    public interface XRefreshViewListener {
        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);

        /** headerMovePercent is offsetY / header height; offsetY is 0 when the header is closed. */
        void onHeaderMove(double headerMovePercent, int offsetY);
    }

    /** Listener with empty bodies, so callers override only what they need. */
    public static class SimpleXRefreshListener implements XRefreshViewListener {
        @Override
        public void onRefresh(boolean isPullDown) {
        }

        @Override
        public void onLoadMore(boolean isSilence) {
        }

        @Override
        public void onHeaderMove(double headerMovePercent, int offsetY) {
        }
    }

    private static final int DRAG_NONE = 0;
    private static final int DRAG_DOWN = 1;
    private static final int DRAG_UP = 2;
    private static final int DRAG_HORIZONTAL = 3;
    /** A finger move of d pixels moves the content d * DRAG_RATE pixels. */
    private static final float DRAG_RATE = 0.5f;

    // Settings
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = false;
    private boolean autoLoadMore = true;
    private int pinnedTime = 0;
    private boolean pinnedContent = false;
    private boolean moveForHorizontal = false;
    private boolean releaseToLoadMore = true;
    private boolean recyclerViewPullUp = true;
    private boolean pullUpWhenLoadCompleted = false;

    // State
    private boolean refreshing;
    private boolean loading;
    private boolean loadComplete;
    private boolean footerHidden;

    private XRefreshViewListener listener;
    private RecyclerView.OnScrollListener userScrollListener;
    private RecyclerView watchedRecyclerView;

    private final LinearLayout header;
    private final ProgressBar headerProgress;
    private final TextView headerText;
    private final int headerHeight;
    private final int touchSlop;
    private View content;

    /** Content offset: > 0 pulled down (header showing), < 0 pulled up. */
    private int offset;
    private int dragMode = DRAG_NONE;
    private float downX;
    private float downY;
    private float dragStartY;
    private int dragStartOffset;
    private ValueAnimator animator;

    private final Runnable collapseHeader = new Runnable() {
        @Override
        public void run() {
            if (!refreshing && dragMode == DRAG_NONE) {
                animateOffsetTo(0);
            }
        }
    };

    private final RecyclerView.OnScrollListener innerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(recyclerView, newState);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (userScrollListener != null) {
                userScrollListener.onScrolled(recyclerView, dx, dy);
            }
            if (autoLoadMore && dy > 0 && isAtLastItem(recyclerView)) {
                startLoadMore(false);
            }
        }
    };

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = dp(60);

        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        header.addView(headerProgress, new LinearLayout.LayoutParams(dp(20), dp(20)));
        headerText = new TextView(context);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLp.leftMargin = dp(8);
        header.addView(headerText, textLp);
        header.setVisibility(INVISIBLE);
        // Index 0: drawn under the content, seen in the gap when the content moves down.
        addView(header, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
        showHeaderText("下拉刷新", false);
    }

    // ---- settings used by the app ----

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    /** Enables load-more; the adapter's footer is shown only while this is on. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        syncFooter();
    }

    /** When on, load-more starts by itself as the last row scrolls into view. */
    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    /** Milliseconds the header stays open (showing "done") after stopRefresh. */
    public void setPinnedTime(int pinnedTime) {
        this.pinnedTime = Math.max(0, pinnedTime);
    }

    /** When on, the content stays in place and the header is drawn over it while pulling. */
    public void setPinnedContent(boolean pinnedContent) {
        this.pinnedContent = pinnedContent;
        if (pinnedContent) {
            header.bringToFront();
        } else if (indexOfChild(header) != 0) {
            removeView(header);
            addView(header, 0);
        }
        applyOffset();
    }

    /** When on, a gesture that starts sideways is left to the children (e.g. a ViewPager). */
    public void setMoveForHorizontal(boolean moveForHorizontal) {
        this.moveForHorizontal = moveForHorizontal;
    }

    /** On: a pull-up loads when released. Off: it loads as soon as the pull is far enough. */
    public void enableReleaseToLoadMore(boolean enable) {
        releaseToLoadMore = enable;
    }

    /** Allows pulling the content up at the bottom to load more. */
    public void enableRecyclerViewPullUp(boolean enable) {
        recyclerViewPullUp = enable;
    }

    /** Allows the pull-up gesture even after all data is loaded (it then loads nothing). */
    public void enablePullUpWhenLoadCompleted(boolean enable) {
        pullUpWhenLoadCompleted = enable;
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    /** Scroll events of the RecyclerView content are passed on to this listener. */
    public void setOnRecyclerViewScrollListener(RecyclerView.OnScrollListener scrollListener) {
        userScrollListener = scrollListener;
        getContentView();
    }

    // ---- refresh / load-more control ----

    /** Opens the header and calls onRefresh(false), as if the user had pulled. */
    public void startRefresh() {
        if (refreshing) {
            return;
        }
        beginRefresh(false);
    }

    /** Ends a refresh (header closes after the pinned time); also ends a load-more in progress. */
    public void stopRefresh() {
        removeCallbacks(collapseHeader);
        if (loading) {
            loading = false;
        }
        if (refreshing) {
            refreshing = false;
            loadComplete = false;
            footerHidden = false;
            showHeaderText("刷新完成", false);
            postDelayed(collapseHeader, pinnedTime);
        } else if (offset != 0 && dragMode == DRAG_NONE) {
            animateOffsetTo(0);
        }
        syncFooter();
    }

    /** Ends a load-more (footer back to ready); also ends a refresh still running. */
    public void stopLoadMore() {
        loading = false;
        if (refreshing) {
            stopRefresh();
        } else if (offset < 0 && dragMode == DRAG_NONE) {
            animateOffsetTo(0);
        }
        syncFooter();
    }

    /**
     * Ends a load-more. hideFooter true hides the footer; false keeps it and shows "no more data".
     * Either way no further load-more starts until the next refresh.
     */
    public void stopLoadMore(boolean hideFooter) {
        loading = false;
        loadComplete = true;
        footerHidden = hideFooter;
        if (refreshing) {
            // Keep the completed state set above through the refresh's end.
            removeCallbacks(collapseHeader);
            refreshing = false;
            showHeaderText("刷新完成", false);
            postDelayed(collapseHeader, pinnedTime);
        } else if (offset < 0 && dragMode == DRAG_NONE) {
            animateOffsetTo(0);
        }
        syncFooter();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoading() {
        return loading;
    }

    private void beginRefresh(boolean pulled) {
        removeCallbacks(collapseHeader);
        refreshing = true;
        loading = false;
        loadComplete = false;
        footerHidden = false;
        syncFooter();
        showHeaderText("正在刷新...", true);
        animateOffsetTo(headerHeight);
        if (listener != null) {
            listener.onRefresh(pulled);
        }
    }

    private void startLoadMore(boolean silent) {
        if (!pullLoadEnable || loading || refreshing || loadComplete || listener == null) {
            return;
        }
        loading = true;
        syncFooter();
        listener.onLoadMore(silent);
    }

    // ---- footer ----

    /** Called by BaseRecyclerAdapter when it binds the footer row. */
    public void applyFooterState(View footer) {
        if (footer == null) {
            return;
        }
        int visibility = pullLoadEnable && !footerHidden ? VISIBLE : GONE;
        if (footer.getVisibility() != visibility) {
            footer.setVisibility(visibility);
        }
        if (footer instanceof XRefreshViewFooter) {
            int state = loading ? XRefreshViewFooter.STATE_LOADING
                    : loadComplete ? XRefreshViewFooter.STATE_COMPLETE : XRefreshViewFooter.STATE_READY;
            ((XRefreshViewFooter) footer).setState(state);
        }
    }

    private void syncFooter() {
        View content = getContentView();
        if (content instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) content).getAdapter();
            if (adapter instanceof BaseRecyclerAdapter) {
                applyFooterState(((BaseRecyclerAdapter<?>) adapter).getCustomLoadMoreView());
            }
        }
    }

    // ---- content ----

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getContentView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContentView();
    }

    /** The first child that is not the header; hooks the scroll listener onto a RecyclerView. */
    private View getContentView() {
        if (content == null || content.getParent() != this) {
            content = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != header) {
                    content = child;
                    break;
                }
            }
        }
        if (content instanceof RecyclerView && content != watchedRecyclerView) {
            if (watchedRecyclerView != null) {
                watchedRecyclerView.removeOnScrollListener(innerScrollListener);
            }
            watchedRecyclerView = (RecyclerView) content;
            watchedRecyclerView.addOnScrollListener(innerScrollListener);
        }
        return content;
    }

    private static boolean isAtLastItem(RecyclerView recyclerView) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (lm instanceof LinearLayoutManager && adapter != null) {
            int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
            return last != RecyclerView.NO_POSITION && last >= adapter.getItemCount() - 1;
        }
        return !recyclerView.canScrollVertically(1);
    }

    // ---- touch ----

    private boolean canPullDown(View content) {
        return pullRefreshEnable && !refreshing && !loading && offset >= 0
                && !content.canScrollVertically(-1);
    }

    private boolean canPullUp(View content) {
        return pullLoadEnable && recyclerViewPullUp && !refreshing && !loading && offset <= 0
                && (!loadComplete || pullUpWhenLoadCompleted)
                && !content.canScrollVertically(1);
    }

    /** Decides from a move event whether this view takes over the gesture. */
    private boolean decideDrag(MotionEvent ev) {
        View content = getContentView();
        if (content == null || dragMode == DRAG_HORIZONTAL) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (moveForHorizontal && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragMode = DRAG_HORIZONTAL;
            return false;
        }
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) < Math.abs(dx)) {
            return false;
        }
        if (dy > 0 && canPullDown(content)) {
            dragMode = DRAG_DOWN;
        } else if (dy < 0 && canPullUp(content)) {
            dragMode = DRAG_UP;
        } else {
            return false;
        }
        if (animator != null) {
            animator.cancel();
        }
        removeCallbacks(collapseHeader);
        dragStartY = ev.getY();
        dragStartOffset = offset;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragMode = DRAG_NONE;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragMode == DRAG_DOWN || dragMode == DRAG_UP || decideDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragMode == DRAG_HORIZONTAL) {
                    dragMode = DRAG_NONE;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch (e.g. empty content): follow it ourselves.
                downX = ev.getX();
                downY = ev.getY();
                dragMode = DRAG_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode != DRAG_DOWN && dragMode != DRAG_UP) {
                    decideDrag(ev);
                    return true;
                }
                onDrag(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onRelease();
                return true;
            default:
                return true;
        }
    }

    private void onDrag(float y) {
        int maxPull = headerHeight * 3;
        int target = dragStartOffset + (int) ((y - dragStartY) * DRAG_RATE);
        if (dragMode == DRAG_DOWN) {
            target = Math.max(0, Math.min(maxPull, target));
            setOffset(target);
            showHeaderText(target >= headerHeight ? "松开刷新" : "下拉刷新", false);
        } else {
            target = Math.min(0, Math.max(-maxPull, target));
            setOffset(target);
            if (!releaseToLoadMore && -target >= pullUpThreshold()) {
                startLoadMore(false);
            }
        }
    }

    private void onRelease() {
        int mode = dragMode;
        dragMode = DRAG_NONE;
        if (mode == DRAG_DOWN) {
            if (offset >= headerHeight && !refreshing) {
                beginRefresh(true);
            } else {
                animateOffsetTo(refreshing ? headerHeight : 0);
            }
        } else if (mode == DRAG_UP) {
            if (releaseToLoadMore && -offset >= pullUpThreshold()) {
                startLoadMore(false);
            }
            animateOffsetTo(0);
        }
    }

    private int pullUpThreshold() {
        return headerHeight / 2;
    }

    // ---- offset ----

    private void animateOffsetTo(int target) {
        if (animator != null) {
            animator.cancel();
        }
        if (offset == target) {
            setOffset(target);
            return;
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setOffset(int newOffset) {
        boolean headerMoved = Math.max(0, newOffset) != Math.max(0, offset);
        offset = newOffset;
        applyOffset();
        if (listener != null && (headerMoved || newOffset == 0)) {
            int down = Math.max(0, newOffset);
            listener.onHeaderMove(down / (double) headerHeight, down);
        }
    }

    private void applyOffset() {
        View content = getContentView();
        if (content != null) {
            content.setTranslationY(offset > 0 && pinnedContent ? 0 : offset);
        }
        int down = Math.max(0, offset);
        header.setTranslationY(down - headerHeight);
        header.setVisibility(down > 0 ? VISIBLE : INVISIBLE);
    }

    private void showHeaderText(String text, boolean busy) {
        headerText.setText(text);
        headerProgress.setVisibility(busy ? VISIBLE : GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(collapseHeader);
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
