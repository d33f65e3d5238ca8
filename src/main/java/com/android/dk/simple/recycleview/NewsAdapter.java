/*
 * Binds NewsBean articles to rows with title, subtitle and image, and forwards a tap on a row's
 * item layout to the NewsItemClickListener with the article title, news URL and position. It works
 * inside the refreshview BaseRecyclerAdapter, which uses getViewHolder for its own non-item views
 * and onCreateViewHolder plus onBindViewHolder for articles.
 */
package com.android.dk.simple.recycleview;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.bean.NewsBean;
import com.android.dk.simple.views.BorderImageView;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import java.util.List;

import app.util.ImageUtils;

/**
 * 功能：新闻列表适配
 */
public class NewsAdapter extends BaseRecyclerAdapter<NewsAdapter.RankSportAdapterViewHolder> {
    Typeface typeface;

    private Activity activity;

    private NewsItemClickListener itemClickListener;
    private List<NewsBean> beans;


    public NewsAdapter(Activity activity, List<NewsBean> beans) {
        this.activity = activity;
        this.beans = beans;
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");
    }


    public interface NewsItemClickListener {
        void onItemClick(String title, String url, int index);
    }

    @Override
    public int getAdapterItemCount() {
        // The item count is read live from the list passed to the constructor, which this adapter
        // keeps by reference.
        return beans.size();
    }

    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    /**
     * Hands the backing list to the base class's clear method; what that removes and whether it
     * notifies is decided there.
     */
    public void refreshData() {
        clear(beans);
    }

    @Override
    public RankSportAdapterViewHolder getViewHolder(View view) {
        // Used for non-item views; the false flag skips lookups, so these holders have no title,
        // subtitle or image.
        return new RankSportAdapterViewHolder(view, false);
    }

    @Override
    public void onBindViewHolder(RankSportAdapterViewHolder holder, int position, boolean isItem) {
        NewsBean bean = beans.get(position);

        if (bean != null) {
            // The click reads the list and listener at tap time, so a listener set after binding
            // still receives it.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(beans.get(position).getTitle(), beans.get(position).getNewsUrl(), position);
                }
            });
            holder.titleView.setText(bean.getTitle());
            holder.subtitleView.setText(bean.getSubtitle());
            ImageUtils.loadImageForActivity(activity, bean.getNewsImageUrl(), holder.imageView);
        }
    }

    @Override
    public RankSportAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // Inflated against the parent for correct layout params but not attached; RecyclerView
        // attaches it.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                2131361922, parent, false);
        return new RankSportAdapterViewHolder(view, true);
    }

    public class RankSportAdapterViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public RelativeLayout itemLayout;
        public TextView subtitleView;
        public BorderImageView imageView;

        public RankSportAdapterViewHolder(View itemView, boolean isItem) {
            super(itemView);
            if (isItem) {
                titleView = (TextView) itemView.findViewById(2131230981);
                itemLayout = (RelativeLayout) itemView.findViewById(2131231273);
                subtitleView = itemView.findViewById(2131230978);
                imageView = (BorderImageView) itemView.findViewById(2131230975);
            }
        }
    }


    public void setItemClickListener(NewsItemClickListener listener) {
        itemClickListener = listener;
    }


}
