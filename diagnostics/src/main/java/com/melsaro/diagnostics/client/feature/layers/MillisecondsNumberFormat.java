package com.melsaro.diagnostics.client.feature.layers;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats milliseconds (micro-second accurate). Will drop the last 3.
 *
 * @see NumberFormat
 */
class MillisecondsNumberFormat extends NumberFormat {

    /**
     * What gets appended;
     */
    private static final String MS = " ms";

    /**
     * Used to convert micros to millis
     */
    private static final long MILLIS = 1000;

    /**
     * Adjustment factor.
     */
    private static final double ADJUST = 1.0;

    /**
     * The formatter to use. Used by others.
     */
    static final NumberFormat INTEGER_FORMAT = NumberFormat.getIntegerInstance();

    /**
     * Formats the bits and pieces.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

    /**
     * Converts micros to whatever.
     *
     * @param number           to be converted.
     * @param toAppendTo       {@inheritDoc}
     * @param pos              {@inheritDoc}
     * @return                 {@inheritDoc}
     */
    public StringBuffer format(final double number, final StringBuffer toAppendTo, final FieldPosition pos) {
        // Divides by 1000 to turn the value into milliseconds; 1500.0 formats as "1.5 ms".
        return NUMBER_FORMAT.format(number / MILLIS, toAppendTo, pos).append(MS);
    }

    /**
     * {@inheritDoc}
     */
    public StringBuffer format(final long number, final StringBuffer toAppendTo, final FieldPosition pos) {
        // Long division drops the remainder; 1999 formats as "1 ms".
        return NUMBER_FORMAT.format(number / MILLIS, toAppendTo, pos).append(MS);
    }

    /**
     * {@inheritDoc}
     */
    public Number parse(final String source, final ParsePosition parsePosition) {
        String pure = source;
        // The " ms" suffix is optional on input, so plain numbers parse as well.
        if (pure.endsWith(MS)) {
            pure = pure.substring(0, pure.length() - MS.length());
        }
        final Number n = NUMBER_FORMAT.parse(pure, parsePosition);
        if (n != null) {
            // Multiplies by 1000 to undo the formatting, so "1.5 ms" parses back to 1500.0.
            return new Double(n.doubleValue() * MILLIS);
        }
        // Returns null when nothing could be parsed, as NumberFormat.parse does.
        return null;
    }
}
