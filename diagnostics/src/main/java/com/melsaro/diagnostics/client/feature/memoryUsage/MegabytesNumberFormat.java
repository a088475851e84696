/*
 * Formats byte counts as megabytes with a " MB" suffix and parses them back, using
 * MemoryStripChart's shared number format for the digits.
 */
package com.melsaro.diagnostics.client.feature.memoryUsage;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/** Special NumberFormat used only within this package. */
class MegabytesNumberFormat extends NumberFormat {

  private static final String MB = " MB";
  private static final long MEGA = 1L << 20;
  private static final double ADJUST = 1.0485761165618896;

  public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
    return MemoryStripChart.NUMBER_FORMAT.format(number / MEGA, toAppendTo, pos).append(MB);
  }

  /**
   * Long input is divided with integer arithmetic, so 1,572,864 gives "1 MB", where the double
   * overload gives "1.5 MB".
   */
  public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
    return MemoryStripChart.NUMBER_FORMAT.format(number / MEGA, toAppendTo, pos).append(MB);
  }

  /**
   * A missing suffix is tolerated; the number is still read as megabytes.
   */
  public Number parse(String source, ParsePosition parsePosition) {
    if (source.endsWith(MB)) {
      source = source.substring(0, source.length() - MB.length());
    }

    Number n = MemoryStripChart.NUMBER_FORMAT.parse(source, parsePosition);
    if(n != null) {
      return new Double (n.doubleValue() * MEGA);
    }

    return null;
  }
}
