/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a calendar unit of a time axis; it finds the start of the unit holding a time, steps to the next
 * one, and formats a time with the unit's date pattern.
 */
package ilog.views.chart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class IlvTimeUnit {

    public static final IlvTimeUnit SECOND = new IlvTimeUnit(Calendar.SECOND, 1000L, "HH:mm:ss");
    public static final IlvTimeUnit MINUTE = new IlvTimeUnit(Calendar.MINUTE, 60000L, "HH:mm");
    public static final IlvTimeUnit HOUR = new IlvTimeUnit(Calendar.HOUR_OF_DAY, 3600000L, "HH:mm");
    public static final IlvTimeUnit DAY = new IlvTimeUnit(Calendar.DAY_OF_MONTH, 86400000L, "MMM d");
    public static final IlvTimeUnit WEEK = new IlvTimeUnit(Calendar.WEEK_OF_YEAR, 7 * 86400000L, "MMM d");
    public static final IlvTimeUnit MONTH = new IlvTimeUnit(Calendar.MONTH, 30 * 86400000L, "MMM yyyy");

    /** The calendar field this unit counts. */
    final int field;
    private final double millis;
    private final String formatString;

    IlvTimeUnit(int field, double millis, String formatString) {
        this.field = field;
        this.millis = millis;
        this.formatString = formatString;
    }

    /** The approximate length of the unit, in milliseconds. */
    public double getMillis() {
        return millis;
    }

    /** The date pattern labels of this unit are written with. */
    public String getFormatString() {
        return formatString;
    }

    /** Moves <code>cal</code> back to the start of the unit that holds it. */
    public Calendar previousUnitTime(Calendar cal) {
        cal.set(Calendar.MILLISECOND, 0);
        if (field == Calendar.SECOND) {
            return cal;
        }
        cal.set(Calendar.SECOND, 0);
        if (field == Calendar.MINUTE) {
            return cal;
        }
        cal.set(Calendar.MINUTE, 0);
        if (field == Calendar.HOUR_OF_DAY) {
            return cal;
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        if (field == Calendar.WEEK_OF_YEAR) {
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        } else if (field == Calendar.MONTH) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        cal.getTimeInMillis();
        return cal;
    }

    /** Moves <code>cal</code> forward by one unit. */
    public Calendar incrementTime(Calendar cal) {
        cal.add(field, 1);
        return cal;
    }

    /**
     * Formats the time of <code>cal</code>; a {@link SimpleDateFormat} is first given this unit's pattern.
     */
    public String format(DateFormat format, Calendar cal) {
        String pattern = getFormatString();
        if (format instanceof SimpleDateFormat && pattern != null) {
            ((SimpleDateFormat) format).applyPattern(pattern);
        }
        return format.format(cal.getTime());
    }
}
