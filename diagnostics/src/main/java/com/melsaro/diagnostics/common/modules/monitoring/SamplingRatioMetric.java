/*
 * Reports the ratio of the changes in two metrics between consecutive sample() calls, not the
 * ratio of their current values; the constructor records starting readings so the first sample
 * measures from construction.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import java.io.DataOutput;
import java.io.IOException;

public class SamplingRatioMetric extends RatioMetric implements ISamplingMetric
{
  private double lastNumerator;
  private double lastDenominator;
  private double ratio;

  public SamplingRatioMetric(String name, String type, String description, IMonitorMetric numerator, IMonitorMetric denominator)
  {
    super(name, type, description, numerator, denominator);
    lastNumerator = numerator.doubleValue();
    lastDenominator = denominator.doubleValue();
    ratio = 0.0;
  }

  public void sample()
  {
    double currentNumerator = numerator.doubleValue();
    double currentDenominator = denominator.doubleValue();

    double deltaNumerator = currentNumerator - lastNumerator;
    double deltaDenominator = currentDenominator - lastDenominator;

    lastNumerator = currentNumerator;
    lastDenominator = currentDenominator;
    // Example: the numerator moving from 10 to 40 while the denominator moves from 100 to 160
    // gives 30/60 = 0.5; an unchanged denominator yields 0.0.
    ratio = ((0.0 == deltaDenominator) ? 0.0 : deltaNumerator / deltaDenominator);
  }

  public double doubleValue()
  {
    return ratio;
  }

  /**
   * The bracketed values are the latest raw readings, not the deltas that produced the ratio.
   */
  public void print(DataOutput data) throws IOException
  {
    data.writeDouble(ratio);
    data.writeUTF("  [numerator: ");
    data.writeDouble(lastNumerator);
    data.writeUTF("  denominator: ");
    data.writeDouble(lastDenominator);
    data.writeUTF("] ");
  }
}
