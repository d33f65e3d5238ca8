/*
 * Shows a single-wheel integer picker in an AlertDialog and reports the chosen whole number as
 * text. The constructor builds and shows the dialog, then init() binds the wheel and fills it
 * around the given value. Selections from the wheel update value. OK passes getValue() to the
 * callback set with setCallback(), so the callback must be set before OK is pressed.
 */
package com.android.dk.simple.views;

import com.android.dk.simple.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;

public class WeightPickerDialog implements PickerView.OnSelectListener {
    private PickerView picker;
    View contentView;
    LayoutInflater inflater;
    private int screenWidth;
    private int value;
    private String initialValue;
    private WeightSelectListener callback;

    public WeightPickerDialog(Context context, String value,
                              DialogInterface.OnClickListener cancelListener) {
        this.initialValue = value;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.weight_picker, null);
        builder.setView(contentView);
        screenWidth = AppUtils.getScreenWidth(context);
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onValueSelected(getValue());
            }
        });
        builder.setNegativeButton(R.string.cancel, cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        init();
    }

    private void initPicker() {
        picker = (PickerView) contentView.findViewById(R.id.range);
        // A quarter of the screen wide and half of it tall.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(screenWidth/4,screenWidth/4);
        params.width=screenWidth/4;
        params.height=screenWidth/2;
        picker.setLayoutParams(params);
        picker.setOnSelectListener(this);
    }

    /**
     * 初始化值的范围。
     */
    private void initRange() {
        // initialValue must be an integer string; null, empty or "72.5" makes Integer.valueOf
        // throw NumberFormatException.
        value = Integer.valueOf(initialValue);
        picker.setLoop(false);
        picker.setMaxText("220");
        picker.setMinText("50");
        List<String> values = new ArrayList<String>();
        // Ten values around the start: 70 gives 65 to 74.
        for (int i = value - 5; i < value + 5; i++) {
            values.add(i + "");
        }
        picker.setData(values);
    }

    @Override
    public void onItemSelected(String text, int id) {
        int value = Integer.parseInt(text);
        switch (id) {
            // Only the wheel with id range updates the value.
            case R.id.range: {
                this.value = value;
                break;
            }
        }
    }

    @Override
    public String getPreviousItem(String text, int id) {
        // Returns numeric neighbours, so "70" gives "69".
        int value = Integer.parseInt(text);
        String previous = String.valueOf(value - 1);
        return previous;
    }

    @Override
    public String getNextItem(String text, int id) {
        int value = Integer.parseInt(text);
        String next = String.valueOf(value + 1);
        return next;
    }

    @Override
    public void onScrollFinished(int id) {
    }

    public String getValue() {
        // Adds no padding or unit, so 70 gives "70".
        return value + "";
    }

    public void init() {
        initPicker();
        // The wheel must be bound before initRange() fills it.
        initRange();
    }

    public void setCallback(WeightSelectListener callback) {
        this.callback = callback;
    }

    public interface WeightSelectListener {
        void onValueSelected(String value);
    }
}
