/*
 * Formats byte counts as a number scaled to the largest binary unit it exceeds, followed by a unit
 * suffix, and parses such text back to a byte count. Both format overloads walk the thresholds
 * from tera down to kilo and hand the digits to one static NumberFormat. The parse method and
 * every setter here use that same format, so a setting changed through any instance applies to all
 * of them.
 */
package com.melsaro.diagnostics.client.feature.memoryUsage;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class ByteNumberFormat extends NumberFormat {

  /**
   * Binary multiples: each one is the one before times 1024, so TERA is 1,099,511,627,776.
   */
  private static final long /*2^10*/KILO = 1024;
  private static final long /*2^20*/MEGA = KILO * KILO;
  private static final long /*2^30*/GIGA = MEGA * KILO;
  private static final long /*2^40*/TERA = GIGA * KILO;

  private static final NumberFormat NUMBER_FORMAT =
      NumberFormat.getNumberInstance();

  /**
   * Each suffix begins with a space, which parse relies on: " KB" does not end with " B", so
   * checking B first cannot swallow a larger unit.
   */
  public static final String B = " B";
  public static final String KB = " KB";
  public static final String MB = " MB";
  public static final String GB = " GB";
  public static final String TB = " TB";

  /**
   * Thresholds are strict, so exactly 1024 stays "1,024 B", while 1536 becomes 1536 / 1024 = 1.5,
   * shown as "1.5 KB" with the default fraction digits.
   */
  public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
    if(number > ((double) TERA))
      return NUMBER_FORMAT.format(number / ((double) TERA),
                    toAppendTo, pos).append(TB);
    if(number > ((double) GIGA))
      return NUMBER_FORMAT.format(number / ((double) GIGA),
                    toAppendTo, pos).append(GB);
    if(number > ((double) MEGA))
      return NUMBER_FORMAT.format(number / ((double) MEGA),
                    toAppendTo, pos).append(MB);
    if(number > ((double) KILO))
      return NUMBER_FORMAT.format(number / ((double) KILO),
                    toAppendTo, pos).append(KB);

    return NUMBER_FORMAT.format(number, toAppendTo, pos).append(B);
  }

  /**
   * Unlike the double overload, this divides with long arithmetic, which drops the remainder: 1536
   * gives "1 KB", and 3,145,728 passes the MEGA test and gives "3 MB".
   */
  public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
    if(number > TERA)
      return NUMBER_FORMAT.format(number / TERA, toAppendTo, pos).append(TB);
    if(number > GIGA)
      return NUMBER_FORMAT.format(number / GIGA, toAppendTo, pos).append(GB);
    if(number > MEGA)
      return NUMBER_FORMAT.format(number / MEGA, toAppendTo, pos).append(MB);
    if(number > KILO)
      return NUMBER_FORMAT.format(number / KILO, toAppendTo, pos).append(KB);

    return NUMBER_FORMAT.format(number, toAppendTo, pos).append(B);
  }

  /**
   * Strips one known suffix and scales the parsed number by that suffix's multiplier, so "2 KB"
   * becomes 2048.0; text without a suffix is taken as bytes.
   */
  public Number parse(String source, ParsePosition parsePosition) {
    long multiplier = 1;
    if(source.endsWith(B)) {
      multiplier = 1;
      source = source.substring(0, source.length() - B.length());
    } else if(source.endsWith(KB)) {
      multiplier = KILO;
      source = source.substring(0, source.length() - KB.length());
    } else if(source.endsWith(MB)) {
      multiplier = MEGA;
      source = source.substring(0, source.length() - MB.length());
    } else if(source.endsWith(GB)) {
      multiplier = GIGA;
      source = source.substring(0, source.length() - GB.length());
    } else if(source.endsWith(TB)) {
      multiplier = TERA;
      source = source.substring(0, source.length() - TB.length());
    }

    // Returns a Double even for whole values; when the digits cannot be parsed, the null from the
    // delegate is passed on.
    Number n = NUMBER_FORMAT.parse(source, parsePosition);
    if(n != null) {
      return new Double (n.doubleValue() * multiplier);
    }

    return null;
  }

  public boolean isGroupingUsed() {
    return NUMBER_FORMAT.isGroupingUsed();
  }

  public void setGroupingUsed(boolean value) {
    NUMBER_FORMAT.setGroupingUsed(value);
  }

  public int getMaximumFractionDigits() {
    return NUMBER_FORMAT.getMaximumFractionDigits();
  }

  public void setMaximumFractionDigits(int value) {
    NUMBER_FORMAT.setMaximumFractionDigits(value);
  }

  public int getMinimumFractionDigits() {
    return NUMBER_FORMAT.getMinimumFractionDigits();
  }

  public void setMinimumFractionDigits(int value) {
    NUMBER_FORMAT.setMinimumFractionDigits(value);
  }

  public int getMaximumIntegerDigits() {
    return NUMBER_FORMAT.getMaximumIntegerDigits();
  }

  public void setMaximumIntegerDigits(int value) {
    NUMBER_FORMAT.setMaximumIntegerDigits(value);
  }

  public int getMinimumIntegerDigits() {
    return NUMBER_FORMAT.getMinimumIntegerDigits();
  }

  public void setMinimumIntegerDigits(int value) {
    NUMBER_FORMAT.setMinimumIntegerDigits(value);
  }

  public boolean isParseIntegerOnly() {
    return NUMBER_FORMAT.isParseIntegerOnly();
  }

  public void setParseIntegerOnly(boolean value) {
    NUMBER_FORMAT.setParseIntegerOnly(value);
  }

}
