/*
 * Feeds a ListView one row per record map, showing its "startTime" and "heart" values in a row
 * layout with a custom font. getView() reuses recycled rows through a ViewHolder stored as the
 * row's tag. Because of this, each row's two TextViews are looked up only when the row is first
 * inflated.
 */
package com.android.dk.simple.views;

import com.android.dk.simple.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the list of heart rate records.
 */
public class RecordAdapter extends BaseAdapter {

    private Activity activity;
    ArrayList<HashMap<String, Object>> records;
    /**
     * Static, so every new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;
    Typeface typeface;

    public RecordAdapter(Activity activity, ArrayList<HashMap<String, Object>> records) {
        this.activity = activity;
        this.records = records;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The font is loaded once per adapter and applied to every new row.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the record map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // reuse the row view when possible, otherwise create a new one
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_today_chart, parent, false);
            holder = new ViewHolder();
            holder.timeView = (TextView) convertView.findViewById(R.id.statics_heartrate_time);
            holder.heartView = (TextView) convertView.findViewById(R.id.statics_heartrate);
            holder.timeView.setTypeface(typeface);
            holder.timeView.setTypeface(typeface);
            holder.heartView.setTypeface(typeface);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HashMap<String, Object> map = records.get(position);
        // Each map needs both keys with non-null values, since toString() is called on them.
        holder.timeView.setText(map.get("startTime").toString());
        holder.heartView.setText(map.get("heart").toString());

        return convertView;
    }

    private class ViewHolder {
        TextView timeView;
        TextView heartView;
    }
}
