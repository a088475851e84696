/*
 * Turns a cumulative LongCounterMetric into a per-second rate: each sample() reads the counter,
 * divides the change since the previous sample by the elapsed milliseconds, and scales the result
 * by 1000.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import java.io.DataOutput;
import java.io.IOException;

public class RateMetric extends AbstractMonitorMetric implements ISamplingMetric
{
  private long lastTime;
  private long lastValue;
  private long lastDelta;
  private volatile double rate;
  private LongCounterMetric counter;

  public RateMetric(LongCounterMetric counter, String description)
  {
    super(counter.getName(), counter.getType()+"/sec", description);
    this.counter = counter;
    lastTime = System.currentTimeMillis();
    lastValue = counter.longValue();
    lastDelta = 0;
  }

  public RateMetric(LongCounterMetric counter)
  {
    this(counter, counter.getDescription());
  }

  /**
   * The counter itself is not reset here, and lastValue becomes 0, so the next sample's delta is
   * the counter's whole total.
   */
  public void clear()
  {
    lastTime = System.currentTimeMillis();
    lastValue = 0;
    lastDelta = 0;
  }

  public Number getValue()
  {
    return doubleValue();
  }

  public void sample()
  {
    long currentValue = counter.longValue();
    long currentTime = System.currentTimeMillis();

    long deltaTime = currentTime - lastTime;
    long deltaValue = currentValue - lastValue;

    lastDelta = deltaValue;
    lastTime = currentTime;
    lastValue = currentValue;
    // Example: the counter rising from 200 to 700 over 2500 ms gives 500*1000/2500 = 200.0 per
    // second; two samples in the same millisecond report 0.0.
    rate = ((0 == deltaTime) ? 0.0 : (double) (deltaValue * 1000L) / deltaTime);
  }

  public double doubleValue()
  {
    return rate;
  }

  public void print(DataOutput data) throws IOException
  {
    data.writeDouble(rate);
    data.writeUTF("  [total: ");
    data.writeLong(lastValue);
    data.writeUTF("  delta: ");
    data.writeLong(lastDelta);
    data.writeUTF("] ");
  }
}
