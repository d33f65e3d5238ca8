/*
 * Shows a history of sport records, each held as a HashMap whose values are read through
 * toString(), in rows inflated from listitem_data. onBindViewHolder first fills the fields common
 * to all records: start time, duration, calories, mileage, weekday and circle count. It then lets
 * the deviceType string choose an icon, a title and labels. Distance-style types show the speed
 * and cadence sections, while count-style types hide them and overwrite the count text with the
 * circle count. Tapping the share area opens DetailWebSportActivity with a composed share
 * sentence, a count-threshold flag and the detail URL. Every key read must be present and
 * non-null, and the numeric ones must parse.
 */
package com.android.dk.simple.recycleview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.R;

import com.android.dk.simple.activity.DetailWebSportActivity;
import com.android.dk.simple.DeviceCatalog;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.DensityUtil;

public class SimpleAdapter extends BaseRecyclerAdapter<SimpleAdapter.SimpleAdapterViewHolder> {
    private Activity activity;
    /**
     * Each map describes one record. Keys such as startTime, sumDuration, sumCalorie, sumMileage,
     * sumCircle, deviceType, avgCadence, avgSpeed and detailRecordUrl are all read on every bind.
     */
    ArrayList<HashMap<String, Object>> items;
    /**
     * This field is shared by the whole adapter and is overwritten each time a share tap builds a
     * new sentence.
     */
    String shareContent = "";
    private int itemWidth;
    private int itemHeight;
    Typeface typeface;

    public SimpleAdapter(Activity activity, ArrayList<HashMap<String, Object>> items) {
        this.activity = activity;
        this.items = items;
        itemWidth = DensityUtil.dpToPx(activity, 150);
        itemHeight = DensityUtil.dpToPx(activity, 100);
        // The font is loaded once here and reused for the numeric text views of every row.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");

    }


    /**
     * 建立ViewHolder类，用于存放视图中的组件
     */
    public class SimpleAdapterViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView durationText;
        public TextView caloriesText;
        RelativeLayout shareLayout;
        LinearLayout extraLayout1;
        LinearLayout extraLayout2;
        public TextView countText;
        public TextView countLabel;
        public TextView speedLabel;
        public TextView speedText;
        public TextView caloriesLabel;
        public TextView circleText;
        public TextView cadenceText;
        public TextView cadenceLabel;
        public TextView titleText;
        public TextView dateText;
        public ImageView iconImage;

        /**
         * When isItem is false, no views are looked up and every field stays null, while
         * onBindViewHolder dereferences them.
         */
        public SimpleAdapterViewHolder(View view, boolean isItem) {
            super(view);
            if (isItem) {
                timeText = (TextView) view.findViewById(R.id.time);
                durationText = (TextView) view.findViewById(R.id.duration);
                caloriesText = (TextView) view.findViewById(R.id.calories);
                shareLayout = (RelativeLayout) view.findViewById(R.id.share);
                countText = (TextView) view.findViewById(R.id.count);
                countLabel = (TextView) view.findViewById(R.id.tv_tcount);
                speedLabel = (TextView) view.findViewById(R.id.speed_des);
                speedText = (TextView) view.findViewById(R.id.speed);
                caloriesLabel = (TextView) view.findViewById(R.id.tv_calories);
                circleText = (TextView) view.findViewById(R.id.tv_circle);
                cadenceText = (TextView) view.findViewById(R.id.cadence);
                cadenceLabel = (TextView) view.findViewById(R.id.cadence_des);
                // These two groups are shown for distance-style sports and hidden with GONE for
                // count-style ones.
                extraLayout1 = (LinearLayout) view.findViewById(R.id.llay_extra_distance);
                extraLayout2 = (LinearLayout) view.findViewById(R.id.llay_extra_speed);
                titleText = (TextView) view.findViewById(R.id.tv_title);
                dateText = (TextView) view.findViewById(R.id.tv_date);
                iconImage = (ImageView) view.findViewById(R.id.iv_appicon);
            }
        }
    }


    //返回 RecyclerView 目前可供显示的项目总数
    @Override
    public int getAdapterItemCount() {
        return items.size();

    }

    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public SimpleAdapterViewHolder getViewHolder(View view) {
        // This holder is built with isItem false, so its view fields stay null.
        return new SimpleAdapterViewHolder(view, false);
    }

    @Override
    public void onBindViewHolder(SimpleAdapterViewHolder binderViewHolder, int position, boolean isItem) {
        // The raw map returns Object values, which is why every read below converts them with
        // toString().
        final HashMap data = items.get(position);

        binderViewHolder.speedText.setTypeface(typeface);
        binderViewHolder.cadenceText.setTypeface(typeface);
        binderViewHolder.circleText.setTypeface(typeface);
        binderViewHolder.timeText.setTypeface(typeface);
        // Setting the font on each bind is idempotent, because every row uses the same typeface.
        binderViewHolder.timeText.setTypeface(typeface);
        binderViewHolder.durationText.setTypeface(typeface);
        binderViewHolder.countText.setTypeface(typeface);
        binderViewHolder.caloriesText.setTypeface(typeface);


        // 绑定数据到itemview中的layout中去
        String startTimeStr = data.get("startTime").toString();
        binderViewHolder.timeText.setText(DateUtils.utcToShortDateTime(startTimeStr));
        // sumDuration must be an integer string, since Integer.parseInt throws on "" or on
        // decimals such as "12.5".
        binderViewHolder.durationText.setText(DateUtils.formatMinutesSeconds(Integer.parseInt(data.get("sumDuration").toString())));
        binderViewHolder.caloriesText.setText(AppUtils.oneDecimalFormat.format(Double.valueOf(data.get("sumCalorie").toString())));
        // countText gets the mileage here, but count-style branches below replace it with the
        // circle count.
        binderViewHolder.countText.setText(AppUtils.twoDecimalFormat.format(Double.valueOf(data.get("sumMileage").toString())));
        // The same startTime string feeds both the short date-time and the weekday text.
        binderViewHolder.dateText.setText(DateUtils.getChineseWeekday(data.get("startTime").toString()));
        binderViewHolder.circleText.setText(data.get("sumCircle").toString());
        // deviceType drives the branch chain below as well as the share rules.
        String sportType = data.get("deviceType").toString();
        final String avgCadence = data.get("avgCadence").toString();
        String avgSpeed = data.get("avgSpeed").toString();
        String circle = data.get("sumCircle").toString();
        String tempCadence = avgCadence;
        // An empty cadence is displayed as "0", so "" becomes "0" while "85" stays "85".
        if (tempCadence.equals("")) {
            tempCadence = "0";
        }
        // The share action is attached only when a detail URL is present and deviceType is not
        // "17". Otherwise the row is left with no share listener.
        final String detailUrl = data.get("detailRecordUrl").toString();
        // Holders are recycled, so the old listener is cleared first. Without this, a row could
        // keep a share listener carrying another record's data.
        binderViewHolder.shareLayout.setOnClickListener(null);
        if (!"".equals(detailUrl)) {
            // Records of type "17" never get a share action, even when they have a detail URL.
            if (!sportType.equals("17")) {

            binderViewHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String extra = "";
                    // Only types 6, 7, 2 and 3 add the mileage phrase to the share sentence; for
                    // other types the extra stays empty.
                    if (data.get("deviceType").toString().equals("6") || data.get("deviceType").toString().equals("7") || data.get("deviceType").toString().equals("2") || data.get("deviceType").toString().equals("3")) {
                        extra = "运动里程达" + AppUtils.twoDecimalFormat.format(Double.parseDouble(data.get("sumMileage").toString())) + "公里，";
                    }
                    // The sentence combines the device name, the circle count with its device
                    // unit, the optional mileage phrase, a Chinese duration text and one-decimal
                    // calories. It is stored in the shared field at tap time.
                    shareContent = "我正在使用【" + DeviceCatalog.getDeviceName(data.get("deviceType").toString()) + "】：本次运动了" + data.get("sumCircle").toString() + DeviceCatalog.getUnit(data.get("deviceType").toString()) + "，" + extra + "用时" + DateUtils.formatDurationChinese(Integer.parseInt(data.get("sumDuration").toString())) + "，总共消耗了" + AppUtils.oneDecimalFormat.format(Double.valueOf(data.get("sumCalorie").toString())) + "大卡";
                    // Type "4" needs at least 100 circles and every other type at least 500. For
                    // example, 150 circles gives true for type 4 and false for type 3; a
                    // non-integer sumCircle throws here.
                    boolean btnVisible = (data.get("deviceType").toString().equals("4")) ? Integer.parseInt(data.get("sumCircle").toString()) >= 100 : Integer.parseInt(data.get("sumCircle").toString()) >= 500;
                    // The detail screen receives four extras: the title text, the share content,
                    // the oneKeySend flag and the detail URL.
                    activity.startActivity(new Intent(activity, DetailWebSportActivity.class).putExtra("title", activity.getResources().getString(R.string.give)).putExtra("content", shareContent).putExtra("oneKeySend", btnVisible).putExtra("url", detailUrl));
                }
            });
        }
        }
        DebugLog.log(sportType+" %$%$  "+DateUtils.utcToShortDateTime(data.get("startTime").toString()));

        // Types 4, 3, 6, 7 and the final fallback are distance-style. They fill speed and cadence,
        // set the labels and make both extra groups visible again after a recycled count-style row
        // hid them.
        if (sportType.equals("4")) {
            binderViewHolder.iconImage.setImageResource(R.drawable.btn_sport_bike);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.riding));
            binderViewHolder.speedLabel.setText(activity.getResources().getString(R.string.avgspeed));
            binderViewHolder.speedText.setText(avgSpeed);
            binderViewHolder.cadenceLabel.setText(activity.getResources().getString(R.string.avgcadence));
            binderViewHolder.cadenceText.setText(tempCadence);
            binderViewHolder.caloriesLabel.setText(activity.getResources().getString(R.string.consume));
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.riding_cycle));
            binderViewHolder.extraLayout1.setVisibility(View.VISIBLE);
            binderViewHolder.extraLayout2.setVisibility(View.VISIBLE);
        } else if (sportType.equals("3")) {
            binderViewHolder.iconImage.setImageResource(R.drawable.btn_sport_run);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.run));
            binderViewHolder.speedLabel.setText(activity.getResources().getString(R.string.avgspeed));
            binderViewHolder.speedText.setText(avgSpeed);
            binderViewHolder.cadenceLabel.setText(activity.getResources().getString(R.string.avgstepfrequency));
            binderViewHolder.cadenceText.setText(tempCadence);
            binderViewHolder.caloriesLabel.setText(activity.getResources().getString(R.string.cumulative_calories_consumed));
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.riding_cycle));
            binderViewHolder.extraLayout1.setVisibility(View.VISIBLE);
            binderViewHolder.extraLayout2.setVisibility(View.VISIBLE);
        } else if (sportType.equals("6")) {
            binderViewHolder.iconImage.setImageResource(R.drawable.btn_sport_riding_machine);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.liding_machine));
            binderViewHolder.speedLabel.setText(activity.getResources().getString(R.string.avgspeed));
            binderViewHolder.speedText.setText(avgSpeed);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.riding_cycle));
            binderViewHolder.cadenceLabel.setText(activity.getResources().getString(R.string.avgstepfrequency));
            binderViewHolder.cadenceText.setText(tempCadence);
            binderViewHolder.caloriesLabel.setText(activity.getResources().getString(R.string.cumulative_calories_consumed));
            binderViewHolder.extraLayout1.setVisibility(View.VISIBLE);
            binderViewHolder.extraLayout2.setVisibility(View.VISIBLE);
        } else if (sportType.equals("7")) {
            binderViewHolder.iconImage.setImageResource(R.drawable.walk);
            binderViewHolder.titleText.setText(activity.getResources().getString(2131493540));
            binderViewHolder.speedLabel.setText(activity.getResources().getString(R.string.avgspeed));
            binderViewHolder.speedText.setText(avgSpeed);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.riding_cycle));
            binderViewHolder.cadenceLabel.setText(activity.getResources().getString(R.string.avgstepfrequency));
            binderViewHolder.cadenceText.setText(tempCadence);
            binderViewHolder.extraLayout1.setVisibility(View.VISIBLE);
            binderViewHolder.extraLayout2.setVisibility(View.VISIBLE);
            binderViewHolder.caloriesLabel.setText(activity.getResources().getString(R.string.cumulative_calories_consumed));

        } else if (sportType.equals("8")) {
            // Count-style branches, from here through type 13, hide both extra groups and
            // overwrite the mileage in countText with the circle count. They leave speed, cadence
            // and calories labels untouched.
            binderViewHolder.extraLayout1.setVisibility(View.GONE);
            binderViewHolder.extraLayout2.setVisibility(View.GONE);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.click_riding));
            binderViewHolder.iconImage.setImageResource(R.drawable.bg_counter);
            binderViewHolder.countText.setText(circle);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.click));
        } else if (sportType.equals("17")) {
            binderViewHolder.extraLayout1.setVisibility(View.GONE);
            binderViewHolder.extraLayout2.setVisibility(View.GONE);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.shaking_sport));
            binderViewHolder.iconImage.setImageResource(R.drawable.bg_shake);
            binderViewHolder.countText.setText(circle);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.click));
        } else if (sportType.equals("9")) {
            binderViewHolder.extraLayout1.setVisibility(View.GONE);
            binderViewHolder.extraLayout2.setVisibility(View.GONE);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.ropeskipping));
            binderViewHolder.iconImage.setImageResource(R.drawable.bg_jump_rope);
            binderViewHolder.countText.setText(circle);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.click));
        } else if (sportType.equals("10")) {
            binderViewHolder.extraLayout1.setVisibility(View.GONE);
            binderViewHolder.extraLayout2.setVisibility(View.GONE);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.double_double));
            binderViewHolder.iconImage.setImageResource(R.drawable.bg_double_rope);
            binderViewHolder.countText.setText(circle);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.click));
        } else if (sportType.equals("11")) {
            binderViewHolder.extraLayout1.setVisibility(View.GONE);
            binderViewHolder.extraLayout2.setVisibility(View.GONE);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.double_integral));
            binderViewHolder.iconImage.setImageResource(R.drawable.bg_double_jump_rope);
            binderViewHolder.countText.setText(circle);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.click));
        } else if (sportType.equals("12")) {
            binderViewHolder.extraLayout1.setVisibility(View.GONE);
            binderViewHolder.extraLayout2.setVisibility(View.GONE);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.sit_upene_score));
            binderViewHolder.iconImage.setImageResource(R.drawable.bg_sit_up);
            binderViewHolder.countText.setText(circle);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.click));
        } else if (sportType.equals("15")) {
            binderViewHolder.extraLayout1.setVisibility(View.GONE);
            binderViewHolder.extraLayout2.setVisibility(View.GONE);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.basketball));
            binderViewHolder.iconImage.setImageResource(R.drawable.bg_basketball);
            binderViewHolder.countText.setText(circle);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.click));
        } else if (sportType.equals("14")) {
            binderViewHolder.extraLayout1.setVisibility(View.GONE);
            binderViewHolder.extraLayout2.setVisibility(View.GONE);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.football));
            binderViewHolder.iconImage.setImageResource(R.drawable.bg_football);
            binderViewHolder.countText.setText(circle);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.click));
        } else if (sportType.equals("16")) {
            binderViewHolder.extraLayout1.setVisibility(View.GONE);
            binderViewHolder.extraLayout2.setVisibility(View.GONE);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.throw_whole));
            binderViewHolder.iconImage.setImageResource(R.drawable.bg_physical_label);
            binderViewHolder.countText.setText(circle);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.click));
        } else if (sportType.equals("13")) {
            binderViewHolder.extraLayout1.setVisibility(View.GONE);
            binderViewHolder.extraLayout2.setVisibility(View.GONE);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.handspring_bar));
            binderViewHolder.iconImage.setImageResource(R.drawable.bg_smarthings_bar);
            binderViewHolder.countText.setText(circle);
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.click));
        } else {
            binderViewHolder.iconImage.setImageResource(R.drawable.btn_sport_warking);
            binderViewHolder.titleText.setText(activity.getResources().getString(R.string.walking));
            binderViewHolder.speedLabel.setText(activity.getResources().getString(R.string.avgspeed));
            binderViewHolder.cadenceLabel.setText(activity.getResources().getString(R.string.avgcharacter));
            binderViewHolder.countLabel.setText(activity.getResources().getString(R.string.riding_cycle));
            binderViewHolder.speedText.setText(avgSpeed);
            binderViewHolder.cadenceText.setText(tempCadence);
            binderViewHolder.caloriesLabel.setText(activity.getResources().getString(R.string.txtcalorie2));
            binderViewHolder.extraLayout1.setVisibility(View.VISIBLE);
            binderViewHolder.extraLayout2.setVisibility(View.VISIBLE);
        }

    }

    //创建 ViewHolder
    @Override
    public SimpleAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // Passing the parent with attachToRoot false lets RecyclerView attach the row itself while
        // still resolving layout params against the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_data, parent, false);
        // Passing true makes the holder look up every child view that onBindViewHolder
        // dereferences.
        SimpleAdapterViewHolder simpleViewHolder = new SimpleAdapterViewHolder(view, true);
        return simpleViewHolder;
    }


}
