/*
 * Builds a dialog in code with a header of cancel, title and confirm, and three NumberPicker
 * wheels for year, month and day, each followed by a label. The start, end and selected arrays
 * hold year, month and day. fill rebuilds the wheels from a given column onward, limits each to
 * what the range allows given the earlier columns, and clamps the selection into it. show refills
 * every wheel, so range and selection setters called before it take effect then; only
 * setSelectedItem refills while showing. Turning a wheel updates the selection through values,
 * refills the later wheels, then tells the wheel listener, and confirm passes the selection as
 * strings.
 */
package com.alberia.atjk.view.datepicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alberia.atjk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 年、月、日三列滚轮的日期选择框，只能选范围内的日期
 */
public class DatePicker extends Dialog {

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    public interface OnWheelListener {
        void onYearWheeled(int index, String year);

        void onMonthWheeled(int index, String month);

        void onDayWheeled(int index, String day);
    }

    private final TextView tvCancel, tvTitle, tvSubmit;
    private final LinearLayout wheels;
    private final NumberPicker[] pickers = new NumberPicker[3];
    private final TextView[] labels = new TextView[3];
    /** year, month, day of the range's start and end and of the selection */
    private int[] start = {1900, 1, 1};
    private int[] end = {2100, 12, 31};
    private final int[] selected = {1900, 1, 1};
    /**
     * One list per column of the numbers its wheel items stand for, so a wheel index maps back to
     * a year, month or day.
     */
    private final List<List<Integer>> values = new ArrayList<>();
    /**
     * True by default.
     */
    private boolean resetWhileWheel = true;
    private OnYearMonthDayPickListener pickListener;
    private OnWheelListener wheelListener;

    public DatePicker(Activity activity) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout header = new LinearLayout(activity);
        tvCancel = headerText(header, R.id.tv_cancel, activity.getString(R.string.cancel), 0);
        tvTitle = headerText(header, R.id.tv_title, null, 1);
        tvSubmit = headerText(header, R.id.tv_submit, activity.getString(R.string.confirm), 0);
        root.addView(header);
        wheels = new LinearLayout(activity);
        wheels.setGravity(Gravity.CENTER);
        int[] labelRes = {R.string.year_label, R.string.month_label, R.string.day_label};
        for (int i = 0; i < 3; i++) {
            final int column = i;
            pickers[i] = new NumberPicker(activity);
            pickers[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // newVal is a 0-based index, because fill sets each wheel's minimum to 0.
                    onWheeled(column, newVal);
                }
            });
            wheels.addView(pickers[i]);
            labels[i] = new TextView(activity);
            labels[i].setText(labelRes[i]);
            wheels.addView(labels[i]);
        }
        root.addView(wheels);
        setContentView(root);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickListener != null) {
                    // The year is plain and month and day are zero-padded, e.g. "2024", "03",
                    // "07".
                    pickListener.onDatePicked(getSelectedYear(), getSelectedMonth(), getSelectedDay());
                }
                dismiss();
            }
        });
    }

    private static TextView headerText(LinearLayout header, int id, String text, int weight) {
        TextView tv = new TextView(header.getContext());
        tv.setId(id);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(32, 24, 32, 24);
        // Weight 0 keeps a button at its text width, while the title's weight 1 with width 0 takes
        // the space left between them; the padding is in pixels.
        header.addView(tv, new LinearLayout.LayoutParams(weight == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return tv;
    }

    public void setTextColor(int color) {
        // NumberPicker text colour can only be set from API 29, so older devices keep the default.
        if (Build.VERSION.SDK_INT >= 29) {
            for (NumberPicker picker : pickers) {
                picker.setTextColor(color);
            }
        }
    }

    public void setLabelTextColor(int color) {
        for (TextView label : labels) {
            label.setTextColor(color);
        }
    }

    public void setCancelTextColor(int color) {
        tvCancel.setTextColor(color);
    }

    public void setSubmitTextColor(int color) {
        tvSubmit.setTextColor(color);
    }

    /** With weight the three wheels share the width evenly; without, each takes what it needs. */
    public void setUseWeight(boolean useWeight) {
        for (NumberPicker picker : pickers) {
            picker.setLayoutParams(new LinearLayout.LayoutParams(useWeight ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, useWeight ? 1 : 0));
        }
    }

    public void setTopPadding(int padding) {
        wheels.setPadding(0, padding, 0, 0);
    }

    public void setRangeStart(int year, int month, int day) {
        // Replaces the array; the wheels change only at the next fill, from show or from
        // setSelectedItem while showing.
        start = new int[]{year, month, day};
    }

    public void setRangeEnd(int year, int month, int day) {
        end = new int[]{year, month, day};
    }

    public void setSelectedItem(int year, int month, int day) {
        selected[0] = year;
        selected[1] = month;
        selected[2] = day;
        if (isShowing()) {
            fill(0);
        }
    }

    /** Whether turning the year or month wheel puts the wheels after it back to their first item. */
    public void setResetWhileWheel(boolean resetWhileWheel) {
        this.resetWhileWheel = resetWhileWheel;
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        pickListener = listener;
    }

    public void setOnWheelListener(OnWheelListener listener) {
        wheelListener = listener;
    }

    public void setTitleText(String title) {
        tvTitle.setText(title);
    }

    public String getSelectedYear() {
        return String.valueOf(selected[0]);
    }

    public String getSelectedMonth() {
        // e.g. 3 gives "03".
        return String.format(Locale.US, "%02d", selected[1]);
    }

    public String getSelectedDay() {
        return String.format(Locale.US, "%02d", selected[2]);
    }

    @Override
    public void show() {
        fill(0);
        super.show();
    }

    private void onWheeled(int column, int index) {
        // The chosen value is read before the refill. A later column set to 0 is clamped up to its
        // wheel's minimum, so it goes back to its first item, e.g. January, or the start month
        // when the year is the start year.
        selected[column] = values.get(column).get(index);
        if (resetWhileWheel) {
            for (int i = column + 1; i < 3; i++) {
                selected[i] = 0;
            }
        }
        // Without reset a kept day is still clamped, e.g. the 31st becomes the 29th when the month
        // moves to February 2024.
        fill(column + 1);
        // The listener sees the selection after the later wheels were refilled; this column's own
        // value is unchanged, since fill starts after it, and for the day column fill(3) does
        // nothing.
        if (wheelListener == null) {
            return;
        }
        if (column == 0) {
            wheelListener.onYearWheeled(index, getSelectedYear());
        } else if (column == 1) {
            wheelListener.onMonthWheeled(index, getSelectedMonth());
        } else {
            wheelListener.onDayWheeled(index, getSelectedDay());
        }
    }

    /** Fills the wheels from column on with the values the range allows, keeping each selection inside it. */
    private void fill(int from) {
        for (int column = from; column < 3; column++) {
            // For the year column the loop below is empty and both flags stay true, so years run
            // from start[0] to end[0].
            boolean atStart = true, atEnd = true;
            // A column is bounded by the start only while every earlier column equals the start's;
            // e.g. start 2000-03-15 with year 2000 makes months run from 3, and month 3 then makes
            // days run from 15.
            for (int i = 0; i < column; i++) {
                atStart &= selected[i] == start[i];
                atEnd &= selected[i] == end[i];
            }
            // The day limit depends on the already clamped year and month, which is why columns
            // are filled in order.
            int last = column == 0 ? end[0] : column == 1 ? 12 : daysInMonth(selected[0], selected[1]);
            int min = atStart ? start[column] : 1;
            int max = atEnd ? Math.min(end[column], last) : last;
            // e.g. with the default range and a selection of 2023-02-31, the day maximum is 28, so
            // the day becomes 28.
            selected[column] = Math.max(min, Math.min(max, selected[column]));
            List<Integer> list = new ArrayList<>();
            String[] shown = new String[max - min + 1];
            for (int v = min; v <= max; v++) {
                list.add(v);
                shown[v - min] = column == 0 ? String.valueOf(v) : String.format(Locale.US, "%02d", v);
            }
            // values grows on the first fill(0) and is replaced in place after that.
            if (values.size() > column) {
                values.set(column, list);
            } else {
                values.add(list);
            }
            NumberPicker picker = pickers[column];
            // Clearing the old names before changing the range keeps the picker from reading past
            // the end of the previous, possibly shorter, array.
            picker.setDisplayedValues(null);
            picker.setMinValue(0);
            picker.setMaxValue(shown.length - 1);
            picker.setDisplayedValues(shown);
            // Turns the selection back into a 0-based wheel index.
            picker.setValue(selected[column] - min);
        }
    }

    private static int daysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time fields, day 1 keeps the month from rolling over, and month
        // - 1 is needed because Calendar months start at 0; e.g. (2023, 2) gives 28.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
