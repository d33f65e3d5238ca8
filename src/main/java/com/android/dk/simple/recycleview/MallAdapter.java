/*
 * Binds a list of MallBean shop items to rows showing title, struck-through original price,
 * current price, shop name and city, product image and a row of keyword tags. It plugs into the
 * refreshview BaseRecyclerAdapter, which calls getViewHolder for its own non-item views and
 * onCreateViewHolder plus onBindViewHolder for list items. A tap on a row is passed to the
 * MallItemClickListener with the item's title, detail URL and position.
 */
package com.android.dk.simple.recycleview;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.bean.MallBean;
import com.android.dk.simple.views.BorderImageView;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.android.dk.simple.R;

import java.util.List;

import app.util.DensityUtil;
import app.util.ImageUtils;

/**
 * 功能：商城列表适配
 */
public class MallAdapter extends BaseRecyclerAdapter<MallAdapter.RankSportAdapterViewHolder> {
    Typeface typeface;

    private Activity activity;
    private int imageWidth;
    private int imageHeight;
    private MallItemClickListener itemClickListener;
    /**
     * A single LayoutParams instance is shared by every tag after the first, in every row, so they
     * all get the same 25 px left margin.
     */
    final LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    private List<MallBean> beans;


    public MallAdapter(Activity activity, List<MallBean> beans) {
        this.activity = activity;
        this.beans = beans;
        // 150 by 100 dp, converted to pixels for the current screen density once at construction.
        imageWidth = DensityUtil.dpToPx(activity, 150.0F);
        imageHeight = DensityUtil.dpToPx(activity, 100.0F);
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");
    }


    public interface MallItemClickListener {
        void onItemClick(String title, String url, int index);
    }

    @Override
    public int getAdapterItemCount() {
        return beans.size();
    }

    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public RankSportAdapterViewHolder getViewHolder(View view) {
        return new RankSportAdapterViewHolder(view, false);
    }

    @Override
    public void onBindViewHolder(RankSportAdapterViewHolder holder, int position, boolean isItem) {
        MallBean bean = beans.get(position);

        if (bean != null) {
            // The listener reads beans.get(position) when clicked, not when bound, so it reports
            // what the list holds at that index at click time. itemClickListener is also read
            // then, so it may be set after binding.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(beans.get(position).getTitle(), beans.get(position).getDetailUrl(), position);
                }
            });
            holder.titleView.setText(bean.getTitle());
            holder.originalPriceView.setText("￥" + bean.getOriginalPrice());
            // setFlags replaces all paint flags with just strike-through and anti-aliasing.
            holder.originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);//中划线
            holder.priceView.setText("￥" + bean.getPrice());
            // For a shop name A and city B the line reads "A >   B", with three spaces after the
            // arrow.
            holder.shopView.setText(bean.getShopName() + " >   " + bean.getShopCity());
            ImageUtils.loadImageForActivity(activity, bean.getProductImageUrl(), holder.imageView);
            addTags(holder, bean.getKeyword());
        }
    }

    @Override
    public RankSportAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                2131361920, parent, false);
        return new RankSportAdapterViewHolder(view, true);
    }

    public class RankSportAdapterViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public RelativeLayout itemLayout;
        public TextView priceView;

        public TextView originalPriceView;
        public TextView shopView;
        public BorderImageView imageView;
        ViewGroup tagContainer;


        public RankSportAdapterViewHolder(View itemView, boolean isItem) {
            super(itemView);
            if (isItem) {
                titleView = (TextView) itemView.findViewById(2131231500);
                originalPriceView = (TextView) itemView.findViewById(2131231526);
                shopView = (TextView) itemView.findViewById(2131231438);
                itemLayout = (RelativeLayout) itemView.findViewById(2131231273);
                priceView = (TextView) itemView.findViewById(2131231527);
                imageView = (BorderImageView) itemView.findViewById(2131230984);
                tagContainer = itemView.findViewById(R.id.container);
            }
        }
    }


    public void setItemClickListener(MallItemClickListener listener) {
        itemClickListener = listener;
    }

    public void addTags(RankSportAdapterViewHolder holder, String tags) {
        // Rows are recycled, so tags from the previous bind are removed first; without this they
        // would pile up.
        holder.tagContainer.removeAllViews();
        // Tags are separated by single spaces, so "run shoes" gives two tags while a double space
        // adds a TextView with empty text. Tags must not be null, since split is called on them
        // directly.
        String[] tgs = tags.split(" ");
        for (int i = 0; i < tgs.length; i++) {
            TextView tv = new TextView(activity);
            tv.setTextSize(11);
            tv.setPadding(10, 3, 10, 3);
            tv.setTextColor(activity.getResources().getColor(2131034221));
            tv.setBackgroundColor(activity.getResources().getColor(2131034187));
            // The first tag keeps the container's default layout params with no margin; later ones
            // sit 25 px right of their left neighbour.
            if (i != 0) {
                tagLayoutParams.setMargins(25, 0, 0, 0);
                tv.setLayoutParams(tagLayoutParams);
            }
            tv.setText(tgs[i]);
            holder.tagContainer.addView(tv);
        }

    }


}
