/*
 * Converts between epoch milliseconds and text without SimpleDateFormat. format(long) splits a
 * millisecond count into whole days, passed leap days and years, then hands the 1-based day of the
 * year to calculateCurrentMonthAndDate, which scans the LEAP_YEAR or NORMAL_YEAR month table.
 * parse goes the other way using the same tables. All calendar arithmetic treats a year as leap
 * when it is divisible by 4 and applies no zone offset. formatValue and formatDuration render
 * elapsed times, and the unit constants double as precision arguments for formatValue.
 */
package com.melsaro.diagnostics.common.util;

import java.text.ParseException;

/**
 * Specialized Date Format which does not require the load of SimpleDateFormat.
 */
public class TimeFormat {
    public static final long MILLIS_PER_SECOND = 1000;
    public static final long MILLIS_PER_MINUTE = 60 * 1000;
    public static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
    public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * The 365L literal forces long arithmetic: the product, 31,536,000,000, exceeds the int range,
     * whereas MILLIS_PER_DAY (86,400,000) still fits in an int.
     */
    public static final long MILLIS_PER_YEAR = 365L * 24 * 60 * 60 * 1000;

    /**
     * Inclusive, 1-based day-of-year bounds for each month. The _LY values are for leap years and,
     * from March on, are one higher than the plain ones declared further down, because of February
     * 29; the January and February 1 values serve both tables.
     */
    public static final short DAYS_UNTIL_JANUARY_1 = 1;
    public static final short DAYS_UNTIL_JANUARY_31 = 31;
    public static final short DAYS_UNTIL_FEBRUARY_1 = 32;
    public static final short DAYS_UNTIL_FEBRUARY_29_LY = 60;
    public static final short DAYS_UNTIL_MARCH_1_LY = 61;
    public static final short DAYS_UNTIL_MARCH_31_LY = 91;
    public static final short DAYS_UNTIL_APRIL_1_LY = 92;
    public static final short DAYS_UNTIL_APRIL_30_LY = 121;
    public static final short DAYS_UNTIL_MAY_1_LY = 122;
    public static final short DAYS_UNTIL_MAY_31_LY = 152;
    public static final short DAYS_UNTIL_JUNE_1_LY = 153;
    public static final short DAYS_UNTIL_JUNE_30_LY = 182;
    public static final short DAYS_UNTIL_JULY_1_LY = 183;
    public static final short DAYS_UNTIL_JULY_31_LY = 213;
    public static final short DAYS_UNTIL_AUGUST_1_LY = 214;
    public static final short DAYS_UNTIL_AUGUST_31_LY = 244;
    public static final short DAYS_UNTIL_SEPTEMBER_1_LY = 245;
    public static final short DAYS_UNTIL_SEPTEMBER_30_LY = 274;
    public static final short DAYS_UNTIL_OCTOBER_1_LY = 275;
    public static final short DAYS_UNTIL_OCTOBER_31_LY = 305;
    public static final short DAYS_UNTIL_NOVEMBER_1_LY = 306;
    public static final short DAYS_UNTIL_NOVEMBER_30_LY = 335;
    public static final short DAYS_UNTIL_DECEMBER_1_LY = 336;
    public static final short DAYS_UNTIL_DECEMBER_31_LY = 366;

    /**
     * One month row: desc is the two-digit month printed in output, and start and end are its
     * inclusive 1-based day-of-year range; calculateCurrentMonthAndDate uses the previous row's
     * end to turn a day of the year into a day of the month.
     */
    static class Month
    {
        String desc;
        short start;
        short end;
        public Month(String desc, short start, short end) {
            this.desc = desc;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Rows must stay in calendar order with contiguous ranges, because
     * calculateCurrentMonthAndDate reads cal[i-1] and parse indexes by month-1.
     */
    public static final Month[] LEAP_YEAR = new Month[] {
            new Month("01", DAYS_UNTIL_JANUARY_1, DAYS_UNTIL_JANUARY_31),
            new Month("02", DAYS_UNTIL_FEBRUARY_1, DAYS_UNTIL_FEBRUARY_29_LY),
            new Month("03", DAYS_UNTIL_MARCH_1_LY, DAYS_UNTIL_MARCH_31_LY),
            new Month("04", DAYS_UNTIL_APRIL_1_LY, DAYS_UNTIL_APRIL_30_LY),
            new Month("05", DAYS_UNTIL_MAY_1_LY, DAYS_UNTIL_MAY_31_LY),
            new Month("06", DAYS_UNTIL_JUNE_1_LY, DAYS_UNTIL_JUNE_30_LY),
            new Month("07", DAYS_UNTIL_JULY_1_LY, DAYS_UNTIL_JULY_31_LY),
            new Month("08", DAYS_UNTIL_AUGUST_1_LY, DAYS_UNTIL_AUGUST_31_LY),
            new Month("09", DAYS_UNTIL_SEPTEMBER_1_LY, DAYS_UNTIL_SEPTEMBER_30_LY),
            new Month("10", DAYS_UNTIL_OCTOBER_1_LY, DAYS_UNTIL_OCTOBER_31_LY),
            new Month("11", DAYS_UNTIL_NOVEMBER_1_LY, DAYS_UNTIL_NOVEMBER_30_LY),
            new Month("12", DAYS_UNTIL_DECEMBER_1_LY, DAYS_UNTIL_DECEMBER_31_LY)
    };


    public static final short DAYS_UNTIL_FEBRUARY_28 = 59;
    public static final short DAYS_UNTIL_MARCH_1 = 60;
    public static final short DAYS_UNTIL_MARCH_31 = 90;
    public static final short DAYS_UNTIL_APRIL_1 = 91;
    public static final short DAYS_UNTIL_APRIL_30 = 120;
    public static final short DAYS_UNTIL_MAY_1 = 121;
    public static final short DAYS_UNTIL_MAY_31 = 151;
    public static final short DAYS_UNTIL_JUNE_1 = 152;
    public static final short DAYS_UNTIL_JUNE_30 = 181;
    public static final short DAYS_UNTIL_JULY_1 = 182;
    public static final short DAYS_UNTIL_JULY_31 = 212;
    public static final short DAYS_UNTIL_AUGUST_1 = 213;
    public static final short DAYS_UNTIL_AUGUST_31 = 243;
    public static final short DAYS_UNTIL_SEPTEMBER_1 = 244;
    public static final short DAYS_UNTIL_SEPTEMBER_30 = 273;
    public static final short DAYS_UNTIL_OCTOBER_1 = 274;
    public static final short DAYS_UNTIL_OCTOBER_31 = 304;
    public static final short DAYS_UNTIL_NOVEMBER_1 = 305;
    public static final short DAYS_UNTIL_NOVEMBER_30 = 334;
    public static final short DAYS_UNTIL_DECEMBER_1 = 335;
    public static final short DAYS_UNTIL_DECEMBER_31 = 365;

    /**
     * Same layout as LEAP_YEAR but with a 28-day February, so the year ends on day 365.
     */
    public static final Month[] NORMAL_YEAR = new Month[] {
            new Month("01", DAYS_UNTIL_JANUARY_1, DAYS_UNTIL_JANUARY_31),
            new Month("02", DAYS_UNTIL_FEBRUARY_1, DAYS_UNTIL_FEBRUARY_28),
            new Month("03", DAYS_UNTIL_MARCH_1, DAYS_UNTIL_MARCH_31),
            new Month("04", DAYS_UNTIL_APRIL_1, DAYS_UNTIL_APRIL_30),
            new Month("05", DAYS_UNTIL_MAY_1, DAYS_UNTIL_MAY_31),
            new Month("06", DAYS_UNTIL_JUNE_1, DAYS_UNTIL_JUNE_30),
            new Month("07", DAYS_UNTIL_JULY_1, DAYS_UNTIL_JULY_31),
            new Month("08", DAYS_UNTIL_AUGUST_1, DAYS_UNTIL_AUGUST_31),
            new Month("09", DAYS_UNTIL_SEPTEMBER_1, DAYS_UNTIL_SEPTEMBER_30),
            new Month("10", DAYS_UNTIL_OCTOBER_1, DAYS_UNTIL_OCTOBER_31),
            new Month("11", DAYS_UNTIL_NOVEMBER_1, DAYS_UNTIL_NOVEMBER_30),
            new Month("12", DAYS_UNTIL_DECEMBER_1, DAYS_UNTIL_DECEMBER_31)
    };

    /**
     * Formats the current time.
     */
    public static String format()
    {
        return format(System.currentTimeMillis());
    }

    /**
     * expects to receive GMT
     * returns a string of format yyyy-MM-dd hh:mm:ss.kkk (GMT)
     * currently only English is supported.
     */
    public static String format(long millis)
    {
        // Whole days, hours, minutes and seconds since the epoch; each field below is taken from
        // the remainder left after subtracting the next larger whole unit.
        long daysi = millis / MILLIS_PER_DAY;
        long hoursi = millis / MILLIS_PER_HOUR;
        long minutei = millis / MILLIS_PER_MINUTE;
        long secondi = millis / MILLIS_PER_SECOND;

        long days = daysi;

        // leapyears counts leap days already passed, and lastYear keeps the day index of the last
        // counted step, which the leap-year test below needs.
        int leapyears = 0;
        long lastYear = 0;
        // Day 790 is the first value counted: with days = 790 the loop runs once, giving leapyears
        // = 1 and lastYear = 790, and the steps below turn that day into 1972-03-01, so a leap day
        // is counted only from the day after it.
        for (int i=790; i<=days; i+=1460+1) { // one leap day every 1461 days, starting in 1972
            leapyears++;
            lastYear = i;
        }

        // Removing the passed leap days first lets a plain division by 365 give whole years; e.g.
        // days = 1095 with one leap day gives 1094 / 365 = 2, so the year is 1972.
        long years = (days - leapyears) / 365;
        long currentYear = 1970 + years;
        String yearStr = Long.toString(currentYear);

        boolean calculateDaysInCurrentYear = false;
        boolean isLeapYear = ( (currentYear % 4 == 0) ? true : false);

        // Within a leap year, days - lastYear runs from 0 on March 1 to 305 on December 31, so
        // this flags the part of the year after its own February 29. That leap day is then kept
        // out of the subtraction because the LEAP_YEAR table already includes it; before March the
        // loop has not counted it yet.
        if (isLeapYear && (days - lastYear <= 305))
            calculateDaysInCurrentYear = true;

        int leapyearMinus = leapyears - ((calculateDaysInCurrentYear) ? 1 : 0);

        // Milliseconds elapsed since January 1 of the current year: whole 365-day years plus the
        // leap days passed before that January 1 are taken off.
        long currentMillis = millis - ((years * MILLIS_PER_YEAR)
                + (leapyearMinus * MILLIS_PER_DAY));

        // The +1 makes the count 1-based to match the month tables; e.g. for millis = 0,
        // currentMillis is 0 and this is 1, giving "01-01".
        long daysInCurrentYearCnt = ((currentMillis / MILLIS_PER_DAY) + 1) ;

        String monthDateStr = calculateCurrentMonthAndDate(daysInCurrentYearCnt, isLeapYear);

        // assumes GMT
        currentMillis = (millis - (days * MILLIS_PER_DAY));
        // The milliseconds left after whole days give the hour of the day, 0 to 23 for
        // non-negative input, padded to two digits.
        long hours = currentMillis / MILLIS_PER_HOUR;
        String hourStr = null;
        if (hours < 10)
            hourStr = "0" + Long.toString(hours);
        else
            hourStr = Long.toString(hours);

        // Minutes and seconds each use the remainder after the next larger whole unit, so they
        // stay within 0 to 59.
        currentMillis = (millis - (hoursi * MILLIS_PER_HOUR));
        long minutes = currentMillis / MILLIS_PER_MINUTE;
        String minuteStr = null;
        if (minutes < 10)
            minuteStr = "0" + Long.toString(minutes);
        else
            minuteStr = Long.toString(minutes);

        currentMillis = (millis - (minutei * MILLIS_PER_MINUTE));
        long seconds = currentMillis / MILLIS_PER_SECOND;
        String secondStr = null;
        if (seconds < 10)
            secondStr = "0" + Long.toString(seconds);
        else
            secondStr = Long.toString(seconds);

        // The remainder after whole seconds is 0 to 999 for non-negative input and is padded to
        // three digits, e.g. 7 becomes "007".
        currentMillis = (millis - (secondi * MILLIS_PER_SECOND));
        String millisStr = null;
        if (currentMillis < 10)
            millisStr = "00" + Long.toString(currentMillis);
        else if (currentMillis < 100)
            millisStr = "0" + Long.toString(currentMillis);
        else
            millisStr = Long.toString(currentMillis);

        // For millis = 0 this returns "1970-01-01 00:00:00.000 (GMT)"; the zone label is always
        // the literal GMT.
        return yearStr + "-" + monthDateStr + " "
                + hourStr + ":" + minuteStr + ":"
                + secondStr + "." + millisStr + " (GMT)";

    }

    /**
     * Same as passing AUTO: the precision is chosen from the size of the value.
     */
    public static String formatValue(long millis)
    {
        return formatValue(millis, -1);
    }

    /**
     * percise is a unit length in milliseconds, and a field is printed only when its unit is at
     * least percise, so smaller values give finer output. With AUTO (-1) the precision becomes one
     * unit finer than the largest unit the value exceeds.
     */
    public static String formatValue(long millis, long percise)
    {
        if (percise == -1) {
            if (millis > MILLIS_PER_DAY) {
                percise = MILLIS_PER_HOUR;
            } else if (millis > MILLIS_PER_HOUR) {
                percise = MILLIS_PER_MINUTE;
            } else if (millis > MILLIS_PER_MINUTE) {
                percise = MILLIS_PER_SECOND;
            } else {
                percise = MILLISECOND;
            }
        }
        // Zero is returned early because the steps below would produce an empty string for it;
        // every non-empty result ends with a space.
        if (millis == 0)
        {
            return "0ms ";
        }
        StringBuilder buf = new StringBuilder();
        long days = (millis / MILLIS_PER_DAY);
        if (days > 0)
        {
            buf.append(days + "d ");
        }
        // Each nested level runs only when something remains and the precision allows it, and
        // units that come out as zero are skipped; e.g. 90,061,001 ms under AUTO picks HOUR and
        // returns "1d 1h ", dropping the 1m 1.001s.
        millis = millis % MILLIS_PER_DAY;
        if (millis > 0 && percise <= MILLIS_PER_HOUR) // include hours
        {
            long hours = (millis / MILLIS_PER_HOUR);
            if (hours > 0)
            {
                buf.append(hours + "h ");
            }
            millis = millis % MILLIS_PER_HOUR;
            if (millis > 0 && percise <= MILLIS_PER_MINUTE) // include minutes
            {
                long minutes = (millis / MILLIS_PER_MINUTE);
                if (minutes > 0)
                {
                    buf.append(minutes + "m ");
                }
                millis = millis % MILLIS_PER_MINUTE;
                if (millis > 0 && percise <= MILLIS_PER_SECOND) // include seconds
                {
                    // Seconds are printed even when zero, so 5 ms at millisecond precision becomes
                    // "0.005s ", and 1,500 ms gives "1.500s ".
                    long seconds = (millis / MILLIS_PER_SECOND);
                    buf.append(seconds);
                    millis = millis % MILLIS_PER_SECOND;
                    if (percise <= MILLISECOND) // output milliseconds
                    {
                        buf.append(".");
                        if (millis < 100) {
                             buf.append("0"); // milliseconds in delta time needs to be formated
                             if (millis < 10) {
                                 buf.append("0");
                             }
                        }
                        buf.append(millis);
                    }
                    buf.append("s ");
                }
            }
        }
        return buf.toString();
    }

    /**
     * Maps a 1-based day of the year to "MM-dd" by scanning for the month whose inclusive range
     * holds it and subtracting the previous month's end; e.g. day 60 gives "03-01" in a normal
     * year and "02-29" in a leap year. Days below 1 or past the table's last end fall through to
     * "???".
     */
    public static String calculateCurrentMonthAndDate(long daysInCurrentYear, boolean isLeapYear)
    {
        Month [] cal = (isLeapYear) ? LEAP_YEAR : NORMAL_YEAR;

        for (int i=0; i<cal.length; i++) {
            if (cal[i].start <= daysInCurrentYear && cal[i].end >= daysInCurrentYear) {
                short modifier = 0;
                // January has no previous row, so its day of the month equals the day of the year.
                if (i > 0) {
                    modifier += cal[i-1].end;
                }

                long day  = daysInCurrentYear - modifier;

                StringBuilder buf = new StringBuilder(10);
                buf.append(cal[i].desc).append("-");
                if (day >= 10) {
                    buf.append(day);
                } else {
                    buf.append("0").append(day);
                }
                return buf.toString();
            }
        }

        return "???";

    }

    /**
     * Reads yyyyMMddhh:mm, optionally followed by two digits for seconds and then two more digits
     * added as milliseconds, and returns epoch milliseconds with no zone offset. Besides the
     * length, only the colon position is checked, and characters after index 16 are ignored. E.g.
     * "1972030100:00" yields 790 days, which format turns back into 1972-03-01.
     */
    public static long parse(String format)
        throws ParseException
    {

        // 13 characters are needed because the minute field is read from indexes 11 and 12, right
        // after the colon at index 10.
        if (format.length() < 13) {
            throw new ParseException("Invalid format, must be yyyyMMddhh:mm - " + format, 0);
        }

        if (format.charAt(10) != ':') {
            throw new ParseException("Invalid format, must be yyyyMMddhh:mm - " + format, 10);
        }

        // assume the format yyyyMMddhh:mm
        String yearPiece = format.substring(0,4);
        String monthPiece = format.substring(4,6);
        String dayPiece = format.substring(6,8);
        String hourPiece = format.substring(8,10);
        String minutePiece = format.substring(11,13);

        String secondsPiece = null;
        String millisecondsPiece = null;

        // Seconds need at least 15 characters and milliseconds 17; with 14 or 16 characters the
        // lone trailing character is ignored.
        if (format.length() >= 15) {
            secondsPiece = format.substring(13,15);

            if (format.length() >= 17) {
                millisecondsPiece = format.substring(15,17);
            }
        }

        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        int millisecond = 0;

        try {
            year = Integer.parseInt(yearPiece);
            month = Integer.parseInt(monthPiece);
            day = Integer.parseInt(dayPiece);
            hour = Integer.parseInt(hourPiece);
            minute = Integer.parseInt(minutePiece);

            if (null != secondsPiece) {
                second = Integer.parseInt(secondsPiece);
                if (null != millisecondsPiece) {
                    millisecond = Integer.parseInt(millisecondsPiece);
                }
            }

        } catch (NumberFormatException nfe) {
            // Any non-numeric piece is reported as a ParseException with error offset -1, and the
            // NumberFormatException text is kept in the message.
            throw new ParseException("Invalid format, must be yyyyMMddhh:mm - " + format + " - " + nfe, -1);
        }

        long value = millisecond + (second * MILLIS_PER_SECOND)
            + (minute * MILLIS_PER_MINUTE) + (hour * MILLIS_PER_HOUR);

        boolean isLeapYear = ((year % 4 == 0) ? true : false );

        // A month outside 1 to 12 makes this index throw ArrayIndexOutOfBoundsException; day is
        // not range-checked, so a day past the month's end rolls into the following days.
        Month monthDesc = (isLeapYear) ? LEAP_YEAR[month-1] : NORMAL_YEAR[month-1];

        // Both start and day are 1-based, so subtracting 2 gives a 0-based day count from January
        // 1; e.g. March 1 in a leap year gives 61 + (1 - 2) = 60 days.
        value += (monthDesc.start + (day-2)) * MILLIS_PER_DAY;

        int totalYears = year-1970;
        // Counts leap years strictly before year, from 1972 on: 1972 gives 3 / 4 = 0 and 1973
        // gives 1. The current year's own leap day is covered by choosing LEAP_YEAR above, and for
        // 1972 the years add 2 × 365 = 730 days.
        int leapYears = (year - 1969) / 4;
        int nonleapYears = totalYears - leapYears;

        value += (leapYears * 366) * MILLIS_PER_DAY;
        value += (nonleapYears * 365) * MILLIS_PER_DAY;

        return value;
    }

    /**
     * Unit lengths in milliseconds, used as the percise argument of formatValue and as the
     * thresholds of formatDuration.
     */
    public static final long MILLISECOND = 1;
    public static final long SECOND = MILLIS_PER_SECOND;
    public static final long MINUTE = MILLIS_PER_MINUTE;
    public static final long HOUR = MILLIS_PER_HOUR;
    public static final long DAY = MILLIS_PER_DAY;
    public static final long YEAR = MILLIS_PER_YEAR;

    /**
     * The sentinel formatValue recognises as "choose the precision from the value".
     */
    public static final long AUTO = -1L;

    /**
     * A SimpleDateFormat-style pattern with the same field order that format(long) builds by hand.
     */
    public static final String FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS (z)";

    /**
     * Returns a string like 5 milliseconds, 22 seconds, 17 minutes, 2 hours, 2 days, 5 days
     */
    public static String formatDuration(long duration)
    {
        // Boundaries are inclusive and values truncate, so 1,000 gives "1000 milliseconds", 1,001
        // gives "1 seconds" and 5,400,000 gives "1 hours"; unit names are always plural.
        if (duration <= SECOND) {
            return duration + " milliseconds";
        } else if (duration <= MINUTE) {
            return (duration / SECOND) + " seconds";
        } else if (duration <= HOUR) {
            return (duration / MINUTE) + " minutes";
        } else if (duration <= DAY) {
            return (duration / HOUR) + " hours";
        } else {
            return (duration / DAY) + " days";
        }
    }

    public static void main(String [] args)
        throws Exception
    {
        System.currentTimeMillis();
    }
}
