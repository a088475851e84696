package com.melsaro.diagnostics.client.solution.formatting;

import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * StartRunFromZeroDateFormat formats a date as the time elapsed since zero, as hours:minutes:seconds,
 * with the hours including any elapsed days.
 * Times prior to zero are shown either as the localized zero time string or as an empty string.
 */
public class StartRunFromZeroDateFormat extends SimpleDateFormat {
    // Resource manager
    private static final IResourceManager RESOURCE_MANAGER = ResourceManager.getResourceManager(ResourceManagerKey.class);

    // Calendar instance
    private static final Calendar CALENDAR = Calendar.getInstance();

    // Field delimiter
    private static final String FIELD_DELIMETER = RESOURCE_MANAGER.getString("start_run_from_zero_date_format.field_delimiter");

    // Whether to show the zero time string for times prior to zero (otherwise nothing is shown)
    private boolean showTimesBeforeZero;

    public StartRunFromZeroDateFormat(boolean showTimesBeforeZero) {
        this.showTimesBeforeZero = showTimesBeforeZero;
    }

    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        // CALENDAR is static and shared, so concurrent format calls on any instance can overwrite
        // each other's fields.
        CALENDAR.setTime(date);
        // Note that the millis are actually in UTC time so we have to adjust them for the time zone
        if (CALENDAR.getTimeInMillis() + TimeZone.getDefault().getOffset(0) < 0) {
            // When false, times before zero produce an empty string.
            if (showTimesBeforeZero) {
                toAppendTo.append(RESOURCE_MANAGER.getString("start_run_from_zero_date_format.zero_time"));
            }
            return toAppendTo;
        }
        int seconds = CALENDAR.get(Calendar.SECOND);
        int minutes = CALENDAR.get(Calendar.MINUTE);
        int hours = CALENDAR.get(Calendar.HOUR_OF_DAY);

        // Elapsed days are folded into the hours, so 1 day 2 hours gives 26; days only count
        // within one year of zero.
        int days = CALENDAR.get(Calendar.DAY_OF_YEAR) - 1;
        hours += days * 24;

        String secondString = String.valueOf(seconds);
        String minuteString = String.valueOf(minutes);
        String hourString = String.valueOf(hours);

        toAppendTo.append(pad(hourString)).append(FIELD_DELIMETER);
        toAppendTo.append(pad(minuteString)).append(FIELD_DELIMETER);
        toAppendTo.append(pad(secondString));
        return toAppendTo;
    }

    public Date parse(String source, ParsePosition pos) {
        // Parsing does not reverse format: it uses the default date parser, not the elapsed-time
        // layout.
        return DateFormat.getDateInstance().parse(source, pos);
    }

    /**
     * Pads the value to ensure double digits. for value parameter shorter than 2 characters, prepends a zero.
     *
     * @param value  value to pad.
     *
     * @return string containing the padded value.
     */
    private String pad(String value) {
        // Only one-digit values are padded; hours of 100 or more keep all their digits.
        if (value.length() < 2) {
            value = "0" + value;
        }

        return value;
    }
}
