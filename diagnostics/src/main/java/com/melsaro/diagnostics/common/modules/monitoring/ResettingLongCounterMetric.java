/*
 * A counter whose sample() zeroes the count, so each sample interval counts from zero again.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public class ResettingLongCounterMetric extends LongCounterMetric implements ISamplingMetric
{
  public ResettingLongCounterMetric(String name, String type, String description)
  {
    super(name, type, description);
  }

  public void sample()
  {
    count = 0;
  }
}
