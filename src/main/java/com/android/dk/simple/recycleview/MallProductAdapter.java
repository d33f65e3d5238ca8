/*
 * Binds MallBean products to rows with title, struck-through original price, current price, image
 * and a buy button, for the refreshview BaseRecyclerAdapter. Unlike the row-wide click in
 * MallAdapter, only the buy button reports a tap. It passes the item's title, detail URL and
 * position to the MallProductItemClickListener.
 */
package com.android.dk.simple.recycleview;

import android.content.Context;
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

import java.util.List;

import app.util.ImageUtils;

/**
 * 功能：商城商品列表适配
 */
public class MallProductAdapter extends BaseRecyclerAdapter<MallProductAdapter.RankSportAdapterViewHolder> {
    Typeface typeface;

    private Context context;

    private MallProductItemClickListener itemClickListener;
    final LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    private List<MallBean> beans;


    public MallProductAdapter(Context context, List<MallBean> beans) {
        this.context = context;
        this.beans = beans;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINCond-Bold.otf");
    }


    public interface MallProductItemClickListener {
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
        // Holders built here for the base adapter's non-item views do no lookups, leaving every
        // field null.
        return new RankSportAdapterViewHolder(view, false);
    }

    @Override
    public void onBindViewHolder(RankSportAdapterViewHolder holder, int position, boolean isItem) {
        MallBean bean = beans.get(position);

        if (bean != null) {
            // The button label is the item's shop city value followed by a fixed suffix, read from
            // beans.get(position), the same element as bean.
            holder.buyButton.setText(beans.get(position).getShopCity() + "号商品去购买");
            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Item data and the listener are read when the button is clicked. So the
                    // listener may be set after binding, and the reported title and URL are those
                    // at that index at click time.
                    itemClickListener.onItemClick(beans.get(position).getTitle(), beans.get(position).getDetailUrl(), position);
                }
            });
            holder.titleView.setText(bean.getTitle());
            holder.originalPriceView.setText("¥" + bean.getOriginalPrice());
            // Replaces all paint flags with strike-through plus anti-aliasing, so the old price is
            // drawn crossed out.
            holder.originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);//中划线
            holder.priceView.setText("¥" + bean.getPrice());

            // Loaded through the plain Context rather than an Activity, since this adapter only
            // holds a Context.
            ImageUtils.loadImageForContext(context, bean.getProductImageUrl(), holder.imageView);
        }
    }

    @Override
    public RankSportAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // Inflated against the parent so it gets proper layout params, but not attached;
        // RecyclerView attaches it.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                2131361921, parent, false);
        return new RankSportAdapterViewHolder(view, true);
    }

    public class RankSportAdapterViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public RelativeLayout itemLayout;
        public TextView priceView;

        public TextView originalPriceView;
        public TextView buyButton;
        public BorderImageView imageView;


        /**
         * isItem is true only from onCreateViewHolder. The buy button needs no cast because
         * findViewById's generic return type infers TextView.
         */
        public RankSportAdapterViewHolder(View itemView, boolean isItem) {
            super(itemView);
            if (isItem) {
                titleView = (TextView) itemView.findViewById(2131231500);
                originalPriceView = (TextView) itemView.findViewById(2131231526);
                itemLayout = (RelativeLayout) itemView.findViewById(2131231273);
                priceView = (TextView) itemView.findViewById(2131231527);
                buyButton = itemView.findViewById(2131231421);
                imageView = (BorderImageView) itemView.findViewById(2131230984);
            }
        }
    }


    public void setItemClickListener(MallProductItemClickListener listener) {
        itemClickListener = listener;
    }


}
