package com.lanrolor.surveyengine.views;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker above a time picker, scrollable because both together are taller than a dialog.
 */
public class DateTimePicker extends ScrollView {

    private final DatePicker datePicker;
    private final TimePicker timePicker;

    public DateTimePicker(Context context) {
        super(context);
        datePicker = new DatePicker(context);
        timePicker = new TimePicker(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        addView(layout);
    }

    /**
     * Milliseconds since the epoch; it limits only the date, not the time of day.
     */
    public void setMinDate(long minDate) {
        datePicker.setMinDate(minDate);
    }

    /**
     * The picked day at the picked hour and minute, with zero seconds.
     */
    @SuppressWarnings("deprecation")
    public Date getTime() {
        Calendar calendar = Calendar.getInstance();
        // Without clear(), the current seconds and milliseconds would stay, since set() leaves
        // them.
        calendar.clear();
        // Months are zero-based in both DatePicker and Calendar, so the value passes through as
        // is; the result is in the default time zone.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        return calendar.getTime();
    }
}
