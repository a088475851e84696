package com.melsaro.diagnostics.common.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Provides methods of parsing text to a number.
 */
public class NumberParser {
    private NumberParser(){}

    /**
     * Parses a string as a number according to the default locale.
     * The whole string must be parsed.
     * @param text the text to parse
     * @return a double from the string
     * @throws java.text.ParseException if there is a problem parsing
     */
    public static double parseNumberToDouble(String text)
            throws ParseException {

        return parseDouble(text, NumberFormat.getNumberInstance());
    }

    /**
     * Parses a string as a percent according to the default locale.
     * The returned double will be the true numeric value, not the value as a percent (that is "50% -> 0.5, not ->50.0")
     *
     * @param text the text to parse
     * @return a double representing the true numerical value of the text
     * @throws java.text.ParseException if there is a problem parsing
     */
    public static double parsePercentToDouble(String text)
            throws ParseException {

        return parseDouble(text, NumberFormat.getPercentInstance());
    }

    private static double parseDouble(String text, NumberFormat formatter)
            throws ParseException {

        Number result = parseNumber(text, formatter);
        return result.doubleValue();
    }

    private static Number parseNumber(String text, NumberFormat formatter)
            throws ParseException {

        if (null == text) throw new IllegalArgumentException("Text is null");
        if (null == formatter) throw new IllegalArgumentException("Formatter is null");

        Number result;
        ParsePosition position = new ParsePosition(0);
        // parse() with a ParsePosition does not throw; it returns null and leaves the index
        // unchanged on failure.
        result = formatter.parse(text, position);

        int index = position.getIndex();
        // Trailing text makes this fail; for example "12abc" stops at index 2 and throws with
        // error offset 2.
        if ((null != result) && (index >= text.length())) {
            // We parsed the whole String
            return result;
        } else {
            throw new ParseException("Whole string not parsed", index);
        }

    }
}
