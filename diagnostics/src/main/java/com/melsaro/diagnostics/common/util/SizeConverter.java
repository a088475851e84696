/*
 * Parses a number followed by an optional unit into a byte count, with units in binary multiples
 * of 1024.
 */
package com.melsaro.diagnostics.common.util;

import java.text.ParseException;

/**
 * The SizeConverter class is utility class to convert strings which 
 * may contain size description to bytes measurements.
 * It supports suffixes in the following formats B/KB/MB/GB/b/kb/mb/gb
 */
public class SizeConverter {

    public static final int CONV_KB = 1024;
    
    public static final int CONV_MB = CONV_KB * CONV_KB;

    /**
     * 1024^3 = 1073741824, still within int range.
     */
    public static final int CONV_GB = CONV_MB * CONV_KB;
    
    public static double getSizeInBytes(String value) throws ParseException {
        if (null == value) {
            throw new IllegalArgumentException("Null value passed");
        }
        
        // Scans back from the end to the last digit; everything after it is the unit, so "1.5 MB"
        // splits into "1.5" and " MB".
        int end = value.length()-1;
        while (0 <= end && !Character.isDigit(value.charAt(end))) {
            --end;
        }
        
        if (0 > end) {
            throw new ParseException("No valid number found", 0);
        }
        
        String number = value.substring(0, end+1);
        String units = null;
        if (end < value.length() -1) {
            units = value.substring(end + 1);
        }
        
        double ret = NumberParser.parseNumberToDouble(number);
        // With no suffix the value is already in bytes; "1.5 MB" gives 1.5 * 1048576 = 1572864.
        if (null != units) {
            units = units.trim(); 
            if (units.equalsIgnoreCase("gb")) {
                ret *= CONV_GB;
            } else if (units.equalsIgnoreCase("mb")) {
                ret *= CONV_MB;
            } else if (units.equalsIgnoreCase("kb")) {
                ret *= CONV_KB;
            } else if (!units.equalsIgnoreCase("b")) {
                // The error offset skips whitespace after the number, so for "12 xb" it points at
                // index 3.
                int errorPos = end + 1;
                while (errorPos < (value.length() - 1) && Character.isWhitespace(value.charAt(errorPos))) {
                    ++errorPos;
                }
                throw new ParseException("Unknown time units [" + units + "]", errorPos);
            }
        }
        return ret;
    }
}
