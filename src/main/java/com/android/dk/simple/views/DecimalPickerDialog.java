/*
 * Shows a two-wheel picker in an AlertDialog for a number with one digit after the point and
 * reports it as text such as "72.5". The constructor builds and shows the dialog, then init()
 * binds the integer and fraction wheels. It seeds them from the given value, or from 60.0 when
 * none is given. Wheel selections update integerPart and decimalPart, and OK sends getValue() to
 * the callback set with setCallback().
 */
package com.android.dk.simple.views;

import com.android.dk.simple.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;

public class DecimalPickerDialog implements PickerView.OnSelectListener {
    private PickerView integerPicker;
    private PickerView decimalPicker;
    View contentView;
    LayoutInflater inflater;
    private int screenWidth;
    private int integerPart;
    private int decimalPart;
    /**
     * Read when OK is pressed, so it must be set before then.
     */
    private DecimalSelectListener callback;
    private String initialValue;

    public DecimalPickerDialog(Context context, String value,
                               DialogInterface.OnClickListener cancelListener) {
        this.initialValue = value;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.decimal_picker, null);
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

    private void initPickers() {
        integerPicker = (PickerView) contentView.findViewById(R.id.decimal_integer);
        decimalPicker = (PickerView) contentView.findViewById(R.id.decimal_fraction);
        // Both wheels share these params, which are a quarter of the screen wide and half of it
        // tall.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(screenWidth/4,screenWidth/4);
        params.width=screenWidth/4;
        params.height=screenWidth/2;
        integerPicker.setLayoutParams(params);
        decimalPicker.setLayoutParams(params);
        integerPicker.setOnSelectListener(this);
        decimalPicker.setOnSelectListener(this);
    }

    /**
     * 初始化值的范围。
     */
    private void initValues() {
        if (!TextUtils.isEmpty(initialValue)) {
            // Splits at the first point: "72.5" gives 72 and 5, while "72" gives 72 and 0.
            if (initialValue.contains(".")) {
                integerPart = Integer.valueOf(initialValue.substring(0, initialValue.indexOf(".")));
                decimalPart = Integer.valueOf(initialValue.substring(initialValue.indexOf(".") + 1, initialValue.length()));
            } else {
                integerPart = Integer.valueOf(initialValue);
                decimalPart = 0;
            }
        } else {
            integerPart = 60;
            decimalPart = 0;
        }
        integerPicker.setLoop(false);
        integerPicker.setMaxText("219");
        integerPicker.setMinText("20");
        List<String> values = new ArrayList<String>();
        // Ten integers around the start value: 60 gives 55 to 64.
        for (int i = integerPart - 5; i < integerPart + 5; i++) {
            values.add(i + "");
        }
        integerPicker.setData(values);
        initDecimalPicker();
    }

    private void initDecimalPicker() {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            values.add(String.valueOf(i));
        }
        // Rotates the digits so decimalPart sits at index 5. Example: decimalPart 2 moves 7, 8 and
        // 9 to the front, leaving 2 at index 5, and decimalPart 5 leaves the list as it is.
        if (decimalPart < 5) {
            for (int i = 0; i < 5 - decimalPart; i++) {
                String value = values.get(values.size() - 1);
                values.remove(values.size() - 1);
                values.add(0, value);
            }
        } else if (decimalPart > 5) {
            for (int i = 0; i < decimalPart - 5; i++) {
                String value = values.get(0);
                values.remove(0);
                values.add(value);
            }
        }
        decimalPicker.setData(values);
    }

    @Override
    public void onItemSelected(String text, int id) {
        int value = Integer.parseInt(text);
        switch (id) {
            case R.id.decimal_integer: {
                integerPart = value;
                break;
            }
            case R.id.decimal_fraction: {
                decimalPart = value;
                break;
            }
        }
    }

    @Override
    public String getPreviousItem(String text, int id) {
        // Returns numeric neighbours for both wheels, so "60" gives "59".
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
        // Joins the parts as text, so 72 and 5 give "72.5".
        return integerPart + "." + decimalPart;
    }

    public void init() {
        initPickers();
        // initValues() fills the wheels, so the pickers have to be bound first.
        initValues();
    }

    public void setCallback(DecimalSelectListener callback) {
        this.callback = callback;
    }

    public interface DecimalSelectListener {
        void onValueSelected(String value);
    }
}
