/*
 * Shows a three-wheel year/month/day picker in an AlertDialog and reports the chosen date as a
 * yyyy-MM-dd string. The constructor builds and shows the dialog, then init() finds the three
 * PickerViews and seeds them from the given date or from today. Wheel events come back through the
 * OnSelectListener methods. These keep year, month (0-based, as in Calendar) and day in fields,
 * and rebuild the day list whenever the month or year changes its length. OK passes getDate() to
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
import java.util.Calendar;
import java.util.List;

import app.util.AppUtils;

public class DateWheelDialog implements PickerView.OnSelectListener {
    private PickerView yearPicker;
    private PickerView monthPicker;
    private PickerView dayPicker;
    private int year;
    /**
     * Zero-based like Calendar.MONTH; getDate() adds one back.
     */
    private int month;
    private int day;
    View contentView;
    LayoutInflater inflater;
    private int screenWidth;
    private String initialDate;
    private DateSelectListener callback;

    public DateWheelDialog(Context context, String date,
                           DialogInterface.OnClickListener cancelListener) {
        this.initialDate = date;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.date_picker, null);
        builder.setView(contentView);
        screenWidth = AppUtils.getScreenWidth(context);
        // callback is read only when OK is pressed, so setCallback() must be called before then.
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onDateSelected(getDate());
            }
        });
        builder.setNegativeButton(R.string.cancel, cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        init();
    }

    private void initPickers() {
        yearPicker = (PickerView) contentView.findViewById(R.id.year);
        monthPicker = (PickerView) contentView.findViewById(R.id.month);
        dayPicker = (PickerView) contentView.findViewById(R.id.day);
        // All three wheels share this params object, which is a quarter of the screen wide and
        // half of it tall.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(screenWidth/4,screenWidth/4);
        params.width=screenWidth/4;
        params.height=screenWidth/2;
        yearPicker.setLayoutParams(params);
        monthPicker.setLayoutParams(params);
        dayPicker.setLayoutParams(params);
        yearPicker.setOnSelectListener(this);
        monthPicker.setOnSelectListener(this);
        dayPicker.setOnSelectListener(this);
    }

    /**
     * 初始化年月日。
     */
    private void initDate() {
        // A non-empty date must be year, month and day joined by hyphens, so "1990-03-15" gives
        // year 1990, month 2 and day 15. An empty or null date falls back to today.
        if (TextUtils.isEmpty(initialDate)) {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            String[] values = initialDate.split("-");
            year = Integer.parseInt(values[0]);
            month = Integer.parseInt(values[1]) - 1;
            day = Integer.parseInt(values[2]);
        }
        // Years come first, and updateDays() runs last because it reads year and month to size the
        // day list.
        initYears();
        updateMonths();
        updateDays();
    }

    private void initYears() {
        yearPicker.setLoop(false);
        Calendar calendar = Calendar.getInstance();
        yearPicker.setMaxText(String.valueOf(calendar.get(Calendar.YEAR) - 2));
        yearPicker.setMinText("1910");
        List<String> years = new ArrayList<String>();
        // Ten years around the start year: 1990 gives 1985 to 1994.
        for (int i = year - 5; i < year + 5; i++) {
            years.add(i + "");
        }
        yearPicker.setData(years);
    }

    private void updateDays() {
        // Skipped while the day wheel moves; onScrollFinished() calls this again once it stops.
        if (dayPicker.isScrolling())
            return;
        List<String> days = new ArrayList<String>();
        int maxDay = getDaysInMonth(year, month);
        for (int i = 1; i <= maxDay; i++) {
            days.add((i < 10 ? "0" : "") + i);
        }
        // Clamps the day, so the 31st becomes the 30th in April.
        if (day > maxDay)
            day = maxDay;
        // The list is rotated so the selected day sits at index maxDay / 2. Example: with 30 days
        // and day 5, the target is 4 and the middle is 15, so the last 11 entries (20 to 30) move
        // to the front and index 15 holds "05".
        int targetIndex = day - 1;
        int midIndex = maxDay / 2;
        if (targetIndex < midIndex) {
            for (int i = 0; i < midIndex - targetIndex; i++) {
                String date = days.get(days.size() - 1);
                days.remove(days.size() - 1);
                days.add(0, date);
            }
        } else if (targetIndex > midIndex) {
            for (int i = 0; i < targetIndex - midIndex; i++) {
                String date = days.get(0);
                days.remove(0);
                days.add(date);
            }
        }
        dayPicker.setData(days);
    }

    private void updateMonths() {
        List<String> months = new ArrayList<String>();
        for (int i = 1; i < 13; i++) {
            months.add((i < 10 ? "0" : "") + i);
        }

        // Rotates the months so the current one sits at index 6, which is Calendar.JULY. Example:
        // for March (2), 09 to 12 move to the front, leaving "03" at index 6.
        if (month < Calendar.JULY) {
            for (int i = 0; i < 6 - month; i++) {
                String moonth = months.get(months.size() - 1);
                months.remove(months.size() - 1);
                months.add(0, moonth);
            }
        } else if (month > Calendar.JULY) {
            for (int i = 0; i < month - 6; i++) {
                String moonth = months.get(0);
                months.remove(0);
                months.add(moonth);
            }
        }
        monthPicker.setData(months);
    }

    /**
     * Sets the first of the month, then rolls the date back by one, which wraps within the month
     * to its last day: year 2024, month 1 gives 29.
     */
    private int getDaysInMonth(int year, int month) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.YEAR, year);
        time.set(Calendar.MONTH, month);
        time.set(Calendar.DATE, 1);
        time.roll(Calendar.DATE, -1);
        return time.get(Calendar.DATE);
    }

    @Override
    public void onItemSelected(String text, int id) {
        int value = Integer.parseInt(text);
        switch (id) {
            case R.id.year: {
                year = value;
                // A year change alters the day count only in February, because of leap years.
                if (month == Calendar.FEBRUARY) {
                    int maxDay = getDaysInMonth(value, month);
                    if (day > maxDay)
                        day = maxDay;
                }
                updateDays();
                break;
            }
            case R.id.month: {
                // Change the range of days in current month.
                month = value - 1;
                int maxDay = getDaysInMonth(year, month);
                if (day > maxDay)
                    day = maxDay;
                updateDays();
                break;
            }
            case R.id.day: {
                day = value;
                break;
            }
        }
    }

    @Override
    public String getPreviousItem(String text, int id) {
        // Returns plain numeric neighbours without zero padding: "10" gives "9", and "1990" on the
        // year wheel gives "1989".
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
        // Applies the day rebuild that updateDays() skipped while the wheel was scrolling.
        updateDays();
    }

    public String getDate() {
        // Pads month and day: year 1990, month 2 and day 5 give "1990-03-05".
        return year + "-" + (month + 1 < 10 ? "0" : "") + (month + 1) + "-" + (day < 10 ? "0" : "") + day;
    }

    public void init() {
        // The pickers must be bound before initDate(), which fills them with data.
        initPickers();
        initDate();
    }

    public void setCallback(DateSelectListener callback) {
        this.callback = callback;
    }

    public interface DateSelectListener {
        void onDateSelected(String date);
    }
}
