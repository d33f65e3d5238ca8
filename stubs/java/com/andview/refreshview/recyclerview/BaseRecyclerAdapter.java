// Replacement for the XRefreshView library's BaseRecyclerAdapter
// (com.andview.refreshview.recyclerview), written for this project from the app's calls; not the
// library's code.
package com.andview.refreshview.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.andview.refreshview.XRefreshView;

import java.util.List;

/**
 * RecyclerView adapter with an optional header row (first) and an optional load-more footer
 * row (last). Subclasses work with item positions 0..getAdapterItemCount()-1 only.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /** View types for the extra rows; chosen far from the small types subclasses use. */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private View headerView;
    private View footerView;
    private RecyclerView attachedRecyclerView;

    /** Number of data items, without header and footer. */
    public abstract int getAdapterItemCount();

    /** View type of the data item at this item position. */
    public abstract int getAdapterItemViewType(int position);

    /** Holder for the header or footer view (no data is bound to it). */
    public abstract VH getViewHolder(View view);

    /** Binds the data item at this item position (header not counted). */
    public abstract void onBindViewHolder(VH holder, int position, boolean isItem);

    /** Creates the holder for a data item of this view type. */
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem);

    /** Inflates layoutId (parented to recyclerView for its layout params) as the header row. */
    public View setHeaderView(int layoutId, RecyclerView recyclerView) {
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(layoutId, recyclerView, false);
        headerView = view;
        notifyDataSetChanged();
        return view;
    }

    public View getHeaderView() {
        return headerView;
    }

    /** Sets the footer row shown after the last item (the load-more view). */
    public void setCustomLoadMoreView(View footer) {
        footerView = footer;
        notifyDataSetChanged();
    }

    public View getCustomLoadMoreView() {
        return footerView;
    }

    /** 1 when a header is set, else 0: the shift between adapter and item positions. */
    public int getStart() {
        return headerView != null ? 1 : 0;
    }

    /** Empties the given data list and redraws. */
    public void clear(List<?> list) {
        if (list != null) {
            list.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isHeader(int position) {
        return headerView != null && position == 0;
    }

    public boolean isFooter(int position) {
        return footerView != null && position == getItemCount() - 1;
    }

    @Override
    public int getItemCount() {
        return getAdapterItemCount() + getStart() + (footerView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return TYPE_HEADER;
        }
        if (isFooter(position)) {
            return TYPE_FOOTER;
        }
        return getAdapterItemViewType(position - getStart());
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return getViewHolder(prepareExtraRow(headerView));
        }
        if (viewType == TYPE_FOOTER) {
            return getViewHolder(prepareExtraRow(footerView));
        }
        return onCreateViewHolder(parent, viewType, true);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // The holder's own type decides: a page appended since the layout asked for the type
        // moves the footer's position, not its holder.
        if (holder.getItemViewType() == TYPE_HEADER) {
            return;
        }
        if (holder.getItemViewType() == TYPE_FOOTER) {
            // Let the enclosing XRefreshView show or hide the footer and set its state.
            XRefreshView refreshView = findRefreshView();
            if (refreshView != null) {
                refreshView.applyFooterState(footerView);
            }
            return;
        }
        onBindViewHolder(holder, position - getStart(), true);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attachedRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (attachedRecyclerView == recyclerView) {
            attachedRecyclerView = null;
        }
    }

    /** Full-width row; detached from any earlier non-RecyclerView parent. */
    private static View prepareExtraRow(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup && !(parent instanceof RecyclerView)) {
            ((ViewGroup) parent).removeView(view);
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (!(lp instanceof RecyclerView.LayoutParams)) {
            view.setLayoutParams(new RecyclerView.LayoutParams(lp));
        }
        return view;
    }

    private XRefreshView findRefreshView() {
        ViewParent parent = attachedRecyclerView != null ? attachedRecyclerView.getParent() : null;
        while (parent != null) {
            if (parent instanceof XRefreshView) {
                return (XRefreshView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
