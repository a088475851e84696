package com.melsaro.diagnostics.common.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Utility to convert our seconds [double] timestamps into long values.
 */
public class TimestampUtil {

    /**
     * A seconds value is scaled by one million, giving microseconds.
     */
    private static final double MICROS_PER_SECOND = 1000000.;

    // a single instance shared by all clients; DateFormat is not thread safe, so access is synchronized
    private static final DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance();

    /**
     * Convert our timestamp representation to a long value.
     * @param t seconds.microsecs
     * @return t scaled by MICROS_PER_SECOND
     */
    public static long parseTimestamp(double t) {
        // The cast truncates toward zero, and double precision limits exactness for large values.
        return (long) (t * MICROS_PER_SECOND);
    }

    public static long parseTimestamp(String s) throws NumberFormatException {
        return parseTimestamp(Double.parseDouble(s));
    }

    public static String timestampToDefaultDateTimeString(long timestamp) {
        // DateFormat is not thread-safe, so every use of the shared instance locks on it.
        synchronized (dateTimeFormatter) {
            return dateTimeFormatter.format(new Date(timestamp));
        }
    }

}
