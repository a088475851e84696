/*
 * Formats a Date's local time of day as hours, minutes and seconds joined by the resource-defined
 * delimiter. Unlike ADDateFormat, days are not added, so hours wrap at 24. Parsing uses the
 * default date instance instead of this layout.
 */
package com.melsaro.diagnostics.client.component.helpers.trendSummary;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AMDateFormat extends DiagnosticsDateFormat {
    /**
     * Shared by all instances; each format call resets its time.
     */
    private static Calendar cal = Calendar.getInstance();
    private String fieldDelimiter;
    public AMDateFormat(IResourceManager resourceManager) {
        fieldDelimiter = resourceManager.getString("chart_date_delimiter");
    }


    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        cal.setTimeInMillis(date.getTime());
        int seconds = cal.get(Calendar.SECOND);
        int minutes = cal.get(Calendar.MINUTE);
        // Hour of day is 0–23, so a local time of 13:05:09 formats as 13, 05 and 09 joined by the
        // delimiter.
        int hours = cal.get(Calendar.HOUR_OF_DAY);

        // leave out values that fall before the epoch in local time
        if(cal.getTimeInMillis() + TimeZone.getDefault().getOffset(0) < 0) {
            return toAppendTo;
        }

        String secondString = String.valueOf(seconds);
        String minuteString = String.valueOf(minutes);
        String hourString = String.valueOf(hours);

        toAppendTo.append(pad(hourString)).append(fieldDelimiter);
        toAppendTo.append(pad(minuteString)).append(fieldDelimiter);
        toAppendTo.append(pad(secondString));
        return toAppendTo;
    }


    public Date parse(String source, ParsePosition pos) {
        return DateFormat.getDateInstance().parse(source, pos);
    }


    /**
     * Adds a leading zero only to one-character values, so 5 becomes "05".
     */
    private String pad(String value) {
        if(value.length() < 2)
            value = "0" + value;
        return value;
    }
}
