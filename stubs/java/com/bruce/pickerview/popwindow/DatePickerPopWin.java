// Stand-in for the com.bruce.pickerview date picker popup (not served by any registry here): a
// PopupWindow at the bottom of the screen with the platform DatePicker and confirm/cancel buttons.
// Confirm gives the listener year, month (1..12), day and the date as "yyyy-MM-dd".
// Only the Builder calls new_registra and old_profilo make; viewTextSize and showDayMonthYear are
// accepted, the platform picker keeps its own look and order.
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.Calendar;

public class DatePickerPopWin extends PopupWindow {

    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    private final DatePicker datePicker;
    private final Button confirmButton, cancelButton;

    private DatePickerPopWin(final Builder b) {
        super(b.context);
        Context ctx = b.context;
        datePicker = new DatePicker(ctx);
        Calendar c = Calendar.getInstance();
        if (b.minYear > 0) { c.set(b.minYear, Calendar.JANUARY, 1); datePicker.setMinDate(c.getTimeInMillis()); }
        if (b.maxYear > 0) { c.set(b.maxYear, Calendar.DECEMBER, 31); datePicker.setMaxDate(c.getTimeInMillis()); }
        c = Calendar.getInstance();
        if (b.dateChose != null && b.dateChose.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            String[] p = b.dateChose.split("-");
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        } else if (b.maxYear > 0 && c.get(Calendar.YEAR) > b.maxYear) {
            c.set(Calendar.YEAR, b.maxYear);
        }
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        cancelButton = button(ctx, b.textCancel, b.colorCancel, b.btnTextSize);
        confirmButton = button(ctx, b.textConfirm, b.colorConfirm, b.btnTextSize);
        if (b.textCancel.length() == 0) cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dismiss(); }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int y = datePicker.getYear(), m = datePicker.getMonth() + 1, d = datePicker.getDayOfMonth();
                dismiss();
                if (b.listener != null)
                    b.listener.onDatePickCompleted(y, m, d, String.format("%04d-%02d-%02d", y, m, d));
            }
        });

        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setGravity(Gravity.END);
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(buttons);
        root.addView(datePicker);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    private static Button button(Context ctx, String text, int color, int size) {
        Button btn = new Button(ctx);
        btn.setText(text);
        btn.setTextColor(color);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        btn.setBackgroundColor(Color.TRANSPARENT);
        return btn;
    }

    public void showPopWin(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public static class Builder {
        private final Context context;
        private final OnDatePickedListener listener;
        /**
         * The library's Builder starts with "Confirm" and "Cancel" as labels and always shows the
         * cancel button; here cancel starts empty and stays hidden while its text is empty.
         */
        private String textConfirm = "OK", textCancel = "", dateChose;
        /**
         * minYear and maxYear start at 0 here, which leaves the picker unbounded, whereas the
         * library defaults to 1900 through the year after the current one.
         */
        private int btnTextSize = 16, colorConfirm = Color.BLACK, colorCancel = Color.GRAY, minYear, maxYear;

        public Builder(Context context, OnDatePickedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder textConfirm(String s) { textConfirm = s; return this; }
        public Builder textCancel(String s) { textCancel = s; return this; }
        public Builder btnTextSize(int sp) { btnTextSize = sp; return this; }
        public Builder viewTextSize(int sp) { return this; }
        public Builder colorConfirm(int c) { colorConfirm = c; return this; }
        public Builder colorCancel(int c) { colorCancel = c; return this; }
        public Builder dateChose(String yyyyMMdd) { dateChose = yyyyMMdd; return this; }
        public Builder minYear(int y) { minYear = y; return this; }
        public Builder maxYear(int y) { maxYear = y; return this; }
        public Builder showDayMonthYear(boolean b) { return this; }
        public DatePickerPopWin build() { return new DatePickerPopWin(this); }
    }
}
