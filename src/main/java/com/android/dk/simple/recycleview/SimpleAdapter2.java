/*
 * Binds a list of BicycleUploadBean records into RecyclerView rows through the refreshview
 * BaseRecyclerAdapter, using one row layout and one view type. onCreateViewHolder inflates the row
 * and builds a holder that looks up its child views, and onBindViewHolder fills those views from
 * the record at the given position. Each bind first restores the parts that an earlier bind may
 * have hidden or overwritten, then picks icon, title and labels by the record's device type
 * string. The list given to the constructor is held by reference, so its size and contents at bind
 * time decide what is shown.
 */
package com.android.dk.simple.recycleview;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.R;

import com.android.dk.simple.bean.BicycleUploadBean;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import java.util.ArrayList;

import app.util.DateUtils;
import app.util.DensityUtil;

public class SimpleAdapter2 extends BaseRecyclerAdapter<SimpleAdapter2.SimpleAdapterViewHolder> {

    /**
     * This is the same list object the caller passed in, and the item count and rows read from it
     * directly, so after changing it the caller has to notify the adapter for rows to refresh.
     */
    ArrayList<BicycleUploadBean> beans;

    private Activity activity;

    private int itemWidth;
    private int itemHeight;
    Typeface typeface;

    /**
     * Loads the bold font from the assets once, so every bind reuses one Typeface instead of
     * reading the asset for each row. It also stores the pixel sizes that DensityUtil returns for
     * 150 and 100 dp.
     */
    public SimpleAdapter2(Activity ctx, ArrayList<BicycleUploadBean> list) {
        activity = ctx;
        itemWidth = DensityUtil.dpToPx(ctx, 150.0F);
        itemHeight = DensityUtil.dpToPx(ctx, 100.0F);
        beans = list;
        typeface = Typeface.createFromAsset(activity.getAssets(),
                "fonts/DINCond-Bold.otf");
    }

    @Override
    public int getAdapterItemCount() {
        return beans.size();
    }

    @Override
    public int getAdapterItemViewType(int position) {
        // Every row has view type 0, so all holders come from the one layout inflated in
        // onCreateViewHolder and can stand in for one another when recycled.
        return 0;
    }

    @Override
    public SimpleAdapterViewHolder getViewHolder(View view) {
        return new SimpleAdapterViewHolder(view, false);
    }

    @Override
    public void onBindViewHolder(SimpleAdapterViewHolder holder, int position, boolean isItem) {
        BicycleUploadBean b = beans.get(position);

        // The typeface is applied on every bind because the holder may be any recycled one.
        holder.speedText.setTypeface(typeface);
        holder.cadenceText.setTypeface(typeface);
        holder.timeText.setTypeface(typeface);
        holder.timeText.setTypeface(typeface);
        holder.durationText.setTypeface(typeface);
        holder.mileageText.setTypeface(typeface);
        holder.calorieText.setTypeface(typeface);
        holder.timeText.setText(DateUtils.utcToShortDateTime(b.getStartTime()));
        // The sum duration is stored as text, and Integer.parseInt turns it into an int for
        // formatMinutesSeconds. Empty or non-numeric text throws NumberFormatException, which
        // escapes the bind.
        holder.durationText.setText(DateUtils.formatMinutesSeconds(Integer.parseInt(b.getSumDuration())));
        holder.calorieText.setText(b.getSumCalorie());

        // The mileage set here stays for types 4, 3, 6 and 7 and for the fallback branch; types 8
        // to 16 replace it with the sum circle value below.
        holder.mileageText.setText(b.getSumMileage());

        // The same start time field is read twice: here it is parsed by isoToDateTime for the
        // weekday, while the line above passes the raw string to utcToShortDateTime.
        holder.dateText.setText(DateUtils.getChineseWeekday(DateUtils.isoToDateTime(b.getStartTime())));
        String deviceType = b.getDeviceType();
        String sumCircle = b.getSumCircle();
        String AvgCadence = b.getAvgCadence();
        // Empty cadence is shown as "0". A null value would throw NullPointerException at equals,
        // and so would a null device type at the comparisons below.
        if (AvgCadence.equals("")) {
            AvgCadence = "0";
        }
        // Holders are recycled, so both layouts and the footer text are reset to their defaults
        // before branching. Without this reset, a row of type 8 to 16 would leave them hidden or
        // relabelled for the next record bound into the same holder.
        holder.layoutA.setVisibility(View.VISIBLE);
        holder.layoutB.setVisibility(View.VISIBLE);
        // The footer tag holds the footer's original layout text, captured once in the holder
        // constructor.
        holder.footerText.setText((CharSequence) holder.footerText.getTag());
        // Device type is compared as an exact string, so "04" or " 4" falls to the final branch.
        // Types 4, 3, 6 and 7 keep both layouts visible and show average speed and cadence; 3, 6
        // and 7 share one cadence label string, while 4 uses another.
        if (deviceType.equals("4")) {
            holder.iconView.setImageResource(2131165497);
            holder.titleText.setText(activity.getResources().getString(2131493529));
            holder.subtitleText.setText(activity.getResources().getString(2131493141));
            holder.speedText.setText(b.getAvgSpeed());
            holder.cadenceLabel.setText(activity.getResources().getString(2131493142));
            holder.cadenceText.setText(AvgCadence);

        } else if (deviceType.equals("3")) {
            holder.iconView.setImageResource(2131165511);
            holder.titleText.setText(activity.getResources().getString(2131493570));
            holder.subtitleText.setText(activity.getResources().getString(2131493141));
            holder.speedText.setText(b.getAvgSpeed());
            holder.cadenceLabel.setText(activity.getResources().getString(2131493143));
            holder.cadenceText.setText(AvgCadence);
        } else if (deviceType.equals("6")) {
            holder.iconView.setImageResource(2131165509);
            holder.titleText.setText(activity.getResources().getString(2131493562));
            holder.subtitleText.setText(activity.getResources().getString(2131493141));
            holder.speedText.setText(b.getAvgSpeed());
            holder.cadenceLabel.setText(activity.getResources().getString(2131493143));
            holder.cadenceText.setText(AvgCadence);
        } else if (deviceType.equals("7")) {
            holder.iconView.setImageResource(2131165499);
            holder.titleText.setText(activity.getResources().getString(2131493540));
            holder.subtitleText.setText(activity.getResources().getString(2131493141));
            holder.speedText.setText(b.getAvgSpeed());
            holder.cadenceLabel.setText(activity.getResources().getString(2131493143));
            holder.cadenceText.setText(AvgCadence);
        } else if (deviceType.equals("8")) {
            // Types 8 to 16 hide both layouts, put the sum circle value in the mileage field and
            // set the same footer string; they differ only in title and icon.
            holder.layoutA.setVisibility(View.GONE);
            holder.layoutB.setVisibility(View.GONE);

            holder.titleText.setText(activity.getResources().getString(2131492905));
            holder.iconView.setImageResource(2131165493);
            holder.mileageText.setText(b.getSumCircle());
            holder.footerText.setText(activity.getResources().getString(2131493137));
        } else if (deviceType.equals("9")) {
            holder.layoutA.setVisibility(View.GONE);
            holder.layoutB.setVisibility(View.GONE);

            holder.titleText.setText(activity.getResources().getString(2131493305));
            holder.iconView.setImageResource(2131165507);
            holder.mileageText.setText(b.getSumCircle());
            holder.footerText.setText(activity.getResources().getString(2131493137));
        } else if (deviceType.equals("10")) {
            holder.layoutA.setVisibility(View.GONE);
            holder.layoutB.setVisibility(View.GONE);

            holder.titleText.setText(activity.getResources().getString(2131493151));
            holder.iconView.setImageResource(2131165503);
            holder.mileageText.setText(b.getSumCircle());
            holder.footerText.setText(activity.getResources().getString(2131493137));


        } else if (deviceType.equals("11")) {
            holder.layoutA.setVisibility(View.GONE);
            holder.layoutB.setVisibility(View.GONE);

            holder.titleText.setText(activity.getResources().getString(2131493176));
            holder.iconView.setImageResource(2131165504);
            holder.mileageText.setText(sumCircle);
            holder.footerText.setText(activity.getResources().getString(2131493137));
        } else if (deviceType.equals("12")) {
            holder.layoutA.setVisibility(View.GONE);
            holder.layoutB.setVisibility(View.GONE);

            holder.titleText.setText(activity.getResources().getString(2131492925));
            holder.iconView.setImageResource(2131165495);
            holder.mileageText.setText(sumCircle);
            holder.footerText.setText(activity.getResources().getString(2131493137));
        } else if (deviceType.equals("15")) {
            holder.layoutA.setVisibility(View.GONE);
            holder.layoutB.setVisibility(View.GONE);

            holder.titleText.setText(activity.getResources().getString(2131493182));
            holder.iconView.setImageResource(2131165505);
            holder.mileageText.setText(sumCircle);
            holder.footerText.setText(activity.getResources().getString(2131493137));
        } else if (deviceType.equals("14")) {
            holder.layoutA.setVisibility(View.GONE);
            holder.layoutB.setVisibility(View.GONE);

            holder.titleText.setText(activity.getResources().getString(2131493343));
            holder.iconView.setImageResource(2131165508);
            holder.mileageText.setText(sumCircle);
            holder.footerText.setText(activity.getResources().getString(2131493137));
        } else if (deviceType.equals("16")) {
            holder.layoutA.setVisibility(View.GONE);
            holder.layoutB.setVisibility(View.GONE);

            holder.titleText.setText(activity.getResources().getString(2131493150));
            holder.iconView.setImageResource(2131165502);
            holder.mileageText.setText(sumCircle);
            holder.footerText.setText(activity.getResources().getString(2131493137));
        } else if (deviceType.equals("13")) {
            holder.layoutA.setVisibility(View.GONE);
            holder.layoutB.setVisibility(View.GONE);

            holder.titleText.setText(activity.getResources().getString(2131493256));
            holder.iconView.setImageResource(2131165506);
            holder.mileageText.setText(sumCircle);
            holder.footerText.setText(activity.getResources().getString(2131493137));
        } else {
            // Any other device type, including an empty one, gets the default icon and title and
            // shows speed and cadence, and leaves subtitle and cadence label untouched.
            holder.iconView.setImageResource(2131165496);
            holder.titleText.setText(activity.getResources().getString(2131493524));
            holder.speedText.setText(b.getAvgSpeed());
            holder.cadenceText.setText(AvgCadence);

        }

    }

    @Override
    public SimpleAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so that the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131361954, parent, false);
        // Passing isItem true makes the holder look up its child views.
        SimpleAdapterViewHolder vh = new SimpleAdapterViewHolder(view, true);
        return vh;
    }

    /**
     * Caches the row's child views so that binds do not search the view tree each time.
     */
    public class SimpleAdapterViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText, durationText, calorieText;
        public TextView subtitleText, speedText, cadenceText, cadenceLabel, titleText, mileageText, footerText, dateText;
        public ImageView iconView;
        LinearLayout layoutA, layoutB;

        public SimpleAdapterViewHolder(View itemView, boolean isItem) {
            super(itemView);
            // 仅在真正的列表项中查找子控件
            if (isItem) {
                timeText = (TextView) itemView.findViewById(R.id.time);
                durationText = (TextView) itemView.findViewById(R.id.drationDistance);
                calorieText = (TextView) itemView.findViewById(R.id.cal);
                mileageText = (TextView) itemView.findViewById(R.id.mileage);
                footerText = (TextView) itemView.findViewById(R.id.footer_text);
                // Stores the layout's initial footer text as the view's tag, so onBindViewHolder
                // can put it back after a type 8 to 16 row replaced it. This has to run before any
                // bind changes the text.
                footerText.setTag(footerText.getText());
                subtitleText = (TextView) itemView.findViewById(R.id.subtitle);
                speedText = (TextView) itemView.findViewById(R.id.sudu);
                cadenceText = (TextView) itemView.findViewById(R.id.cadence_text);
                cadenceLabel = (TextView) itemView.findViewById(R.id.guanxiu);
                layoutA = (LinearLayout) itemView.findViewById(R.id.layout_a);
                layoutB = (LinearLayout) itemView.findViewById(R.id.layout_b);
                titleText = itemView.findViewById(R.id.title);
                dateText = itemView.findViewById(R.id.date);
                iconView = itemView.findViewById(R.id.icon);
            }

        }
    }

}
