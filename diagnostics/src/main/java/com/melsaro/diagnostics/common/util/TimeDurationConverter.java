package com.melsaro.diagnostics.common.util;

import java.text.ParseException;

/**
 * Converts the input time string to milliseconds. Time units can be specified
 * to indicate absolute time intervals.Units are case-insensitive. If omitted,
 * values are assumed to be in milliseconds already. If time units are not
 * recognized, the exception is thrown with the position of the start of the
 * unit string. Acceptable units:
 * <ul>
 * <li>us, or '<i>micro</i>': or <code>&mu;s</code>: microseconds
 * <li>ms: milliseconds
 * <li>s: seconds
 * <li>m: minutes
 * <li>h: hours
 * <li>d: days
 * </ul>
 * <p>
 * Either integral, decimal, or scientific notation is supported.
 * 
 */
public class TimeDurationConverter {

	public static final int CONV_MICROSECONDS = 1000;

	public static final int CONV_SECONDS = 1000;

	public static final int CONV_MINUTES = 60000;

	public static final int CONV_HOURS = 60000 * 60;

	public static final int CONV_DAYS = CONV_HOURS * 24;

	private TimeDurationConverter() {
	}

	/**
	 * The duration in whole milliseconds, or the given default when the value is null or cannot
	 * be parsed.
	 */
	public static long getTimeInMillis(String value, long defaultValue) {
		try {
			return (long) getTimeInMillis(value);
		} catch (ParseException e) {
			return defaultValue;
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	public static double getTimeInMillis(String value) throws ParseException {
		if (null == value) {
			throw new IllegalArgumentException("Null value passed");
		}

		// Scans back from the end past any non-digit suffix, so "5 min" splits into "5" and "
		// min"; the unit is whatever follows the last digit.
		int end = value.length() - 1;
		while ((end >= 0) && !Character.isDigit(value.charAt(end))) {
			end--;
		}

		// No digit at all: only "max" or "min" are accepted, returned as Double.MAX_VALUE and
		// Double.MIN_VALUE sentinels that callers compare by equality.
		if (end < 0) {
			// a few special cases
			if (value.equalsIgnoreCase("max")) {
				return Double.MAX_VALUE;
			} else if (value.equalsIgnoreCase("min")) {
				// Double.MIN_VALUE is the smallest positive double, not a negative bound.
				return Double.MIN_VALUE;
			} else {
				throw new ParseException("Invalid numeric value: " + value, end);
			}
		}

		String number = value.substring(0, end + 1);

		String units = null;
		if (end < value.length() - 1) {
			units = value.substring(end + 1);
		}

		double ret = NumberParser.parseNumberToDouble(number);

		if (null != units) {
			units = units.trim();

			if (units.equalsIgnoreCase("d")) {
				ret *= CONV_DAYS;
			} else if (units.equalsIgnoreCase("h")) {
				ret *= CONV_HOURS;
			} else if (units.equalsIgnoreCase("m")) {
				ret *= CONV_MINUTES;
			} else if (units.equalsIgnoreCase("s")) {
				ret *= CONV_SECONDS;
			} else if (units.equalsIgnoreCase("ms")) {
				// already in milliseconds
			} else if (units.equalsIgnoreCase("us") || units.equalsIgnoreCase("\u00B5s")) {
				// Microseconds divide rather than multiply, e.g. "1500us" gives 1.5 ms.
				ret /= CONV_MICROSECONDS;
			} else {
				// unknown units -- compute the error position
				int errorPos = end + 1;
				// The reported offset skips leading whitespace so it points at the first character
				// of the unknown unit.
				while ((errorPos < value.length() - 1) && Character.isWhitespace(value.charAt(errorPos))) {
					errorPos++;
				}

				throw new ParseException("Unknown time units [" + units + "]", errorPos);
			}
		}

		return ret;
	}

	public static long getTimeInLongMillis(String val) throws ParseException {
		long ret;

		double time = getTimeInMillis(val);

		// Sentinels and values beyond the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE;
		// "min" therefore maps to Long.MIN_VALUE.
		if ((Double.MAX_VALUE == time)
				|| (Long.MAX_VALUE < time)) {
			ret = Long.MAX_VALUE;
		} else if ((Double.MIN_VALUE == time)
				|| (Long.MIN_VALUE > time)) {
			ret = Long.MIN_VALUE;
		} else {
			// Casting truncates toward zero, so "1.9ms" gives 1.
			ret = (long) time;
		}

		return ret;
	}

	public static double getTimeInMicros(String val) throws ParseException {
		double ret;

		double millis = getTimeInMillis(val);
		// Sentinels pass through unscaled so callers can still recognise them.
		if ((Double.MAX_VALUE == millis)
				|| (Double.MIN_VALUE == millis)) {
			ret = millis;
		} else {
			ret = millis * CONV_MICROSECONDS;
		}

		return ret;
	}

	public static double getTimeInSeconds(String val) throws ParseException {
		double ret;

		double millis = getTimeInMillis(val);
		if ((Double.MAX_VALUE == millis)
				|| (Double.MIN_VALUE == millis)) {
			ret = millis;	// "max" / "min" sentinel values
		} else {
			ret = millis / CONV_SECONDS;
		}

		return ret;
	}
}
