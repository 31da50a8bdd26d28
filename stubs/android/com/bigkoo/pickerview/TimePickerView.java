package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.renrevia.cloudsynergy.R;

import java.util.Calendar;

/**
 * A stand-in for Android-PickerView's TimePickerView, written from this app's calls: shows the
 * app's layout (set with setLayoutRes) in a dialog at the bottom, as wide as the screen, picks
 * year, month and day with the layout's NumberPickers R.id.year, R.id.month and R.id.day, and
 * returnData() hands the picked date to the OnTimeSelectListener.
 */
public class TimePickerView {
    public enum Type {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Calendar date);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private int layoutRes;
        private CustomListener customListener;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setLayoutRes(int layoutRes, CustomListener customListener) {
            this.layoutRes = layoutRes;
            this.customListener = customListener;
            return this;
        }

        /** YEAR_MONTH_DAY, the only type asked for, is what the layout's pickers show. */
        public Builder setType(Type type) {
            return this;
        }

        /** The layout draws its own labels. */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        /** The platform NumberPicker draws its own divider. */
        public Builder setDividerColor(int color) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private final OnTimeSelectListener listener;
    private final Dialog dialog;
    private final NumberPicker year;
    private final NumberPicker month;
    private final NumberPicker day;

    private TimePickerView(Builder builder) {
        listener = builder.listener;
        View view = LayoutInflater.from(builder.context).inflate(builder.layoutRes, null);
        year = view.findViewById(R.id.year);
        month = view.findViewById(R.id.month);
        day = view.findViewById(R.id.day);
        // 年份范围与统计页的日历一致
        year.setMinValue(1900);
        year.setMaxValue(2100);
        month.setMinValue(1);
        month.setMaxValue(12);
        day.setMinValue(1);
        NumberPicker.OnValueChangeListener fitDays = (picker, oldVal, newVal) -> fitDays();
        year.setOnValueChangedListener(fitDays);
        month.setOnValueChangedListener(fitDays);
        setDate(Calendar.getInstance());
        if (builder.customListener != null) builder.customListener.customLayout(view);
        dialog = new Dialog(builder.context);
        dialog.setContentView(view);
        // 底部弹出，与屏幕同宽：年、月、日三列并排
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /** The day picker ends at the last day of the picked month. */
    private void fitDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year.getValue(), month.getValue() - 1, 1);
        day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setDate(Calendar date) {
        year.setValue(date.get(Calendar.YEAR));
        month.setValue(date.get(Calendar.MONTH) + 1);
        fitDays();
        day.setValue(date.get(Calendar.DAY_OF_MONTH));
    }

    public void show() {
        dialog.show();
    }

    public void returnData() {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year.getValue(), month.getValue() - 1, day.getValue());
        listener.onTimeSelect(date);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
