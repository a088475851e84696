/*
 * Formats a Date as elapsed hours, minutes and seconds joined by the resource-defined delimiter.
 * Day of year is folded into the hours, so spans over a day keep counting up instead of wrapping.
 * Parsing ignores this layout and uses the default date instance.
 */
package com.melsaro.diagnostics.client.component.helpers.trendSummary;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ADDateFormat extends DiagnosticsDateFormat {

    /**
     * One Calendar shared by every instance; each format call overwrites its time.
     */
    private static Calendar cal = Calendar.getInstance();
    private String fieldDelimiter;
    public ADDateFormat(IResourceManager resourceManager) {
        fieldDelimiter = resourceManager.getString("chart_date_delimiter");
    }


    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        cal.setTimeInMillis(date.getTime());
        int seconds = cal.get(Calendar.SECOND);
        int minutes = cal.get(Calendar.MINUTE);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        // Day of year starts at 1, so 1 is subtracted. For example, day 2 at hour 3 gives days 1
        // and hours 3 + 24 = 27. The count restarts at each new year.
        int days = cal.get(Calendar.DAY_OF_YEAR) - 1;
        hours += days*24;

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
     * Pads a single digit to two, e.g. "7" becomes "07", while "27" or "100" stay as they are.
     */
    private String pad(String value) {
        if(value.length() < 2)
            value = "0" + value;
        return value;
    }
}
