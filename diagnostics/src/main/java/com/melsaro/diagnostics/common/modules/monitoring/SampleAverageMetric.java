package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * This metric keeps track of an instantaneous value that is updated. 
 * then for each sample interval it keeps track of the last sample
 * average value, its update interval, and that sample interval's maximum
 * and minimum values. Overall it also keeps track of the lifetime
 * minimum and maximum values.
 * <p>
 * Each sample interval is to be started by a call to sample() or
 * sample(time).
 */
public class SampleAverageMetric
extends AbstractMonitorMetric
{
  /**
   * Set from the first nonzero update time and never reset afterwards.
   */
  private long start = 0L;	// start time

  private double timeDeltaSum = 0.0;
  private double scaledValueSum = 0.0;
  private double maxValue;
  private double minValue;
  private double value;

  // Last updated state
  private long lastUpdate = 0L;

  // Last computed sample average, used by toString
  private double lastSampleAverage = 0.0;

  // Interval with incomplete samples (combined with sampling later)
  private double intervalTimeDeltaSum = 0.0;
  private double intervalScaledValueSum = 0.0;
  private double intervalMaxValue;
  private double intervalMinValue;

  // Summary of last complete interval...
  private double sampleTimeDeltaSum = 0.0;
  private double lastIntervalTimeDeltaSum = 0.0;
  private double lastIntervalMaxValue;
  private double lastIntervalMinValue;

  /**
   * The first update has lastUpdate at 0, so its delta is taken as zero. Because value is
   * still 0, it adds nothing to the scaled sum.
   */
  public SampleAverageMetric(String name, String type, String description)
  {
    super (name, type, description);
    // sets the initial update time and starts the first interval
    update(0.0, true);
  }

  public void clear()
  {
    value = 0.0;
    update(0.0, true);
  }

  public String toString()
  {
    return Double.toString(lastSampleAverage) + " " + name ;
  }

  // Accumulates value*delta for the current interval and applies the
  // adjustment; a sample closes the current interval and starts a new one.
  private double update(double adjustAmount, boolean isSample)
  {
    long now = System.currentTimeMillis();
    return update(adjustAmount, isSample, now);
  }

  private double update(double adjustAmount, boolean isSample, long time)
  {
    double ret = 0.0;
    double delta = 0.0;

System.out.println("SAM.update 0: lastUpdate= " + lastUpdate + " time= " + time);
    // Elapsed milliseconds since the previous update. Value was constant over this span.
    delta = (lastUpdate != 0) ? time - lastUpdate : 0.0;

System.out.println("SAM.update 1: adjustAmount= " + adjustAmount + " isSample=" + isSample + " time= " + time);
System.out.println("SAM.update 2: start= " + start + " lastUpdate= " + lastUpdate + " intervalTimeDeltaSum= " + intervalTimeDeltaSum);
System.out.println("SAM.update 3: value= " + value + " delta= " + delta);
    intervalTimeDeltaSum += delta;
System.out.println("SAM.update A: adjustAmount= " + adjustAmount + " time= " + time + " lastUpdate= " + lastUpdate + " value= " + value + " delta= " + delta + " intervalScaledValueSum= " + intervalScaledValueSum + " value*delta= " + (value*delta) + " intervalScaledValueSum+=value*delta= " + (intervalScaledValueSum+(value*delta)));

    // A time of 0 keeps the previous lastUpdate.
    if (time != 0)
      lastUpdate = time;
    if (start == 0 && lastUpdate != 0)
    {
      start = lastUpdate;
    }
    // This adds the old value weighted by how long it held. Example: a value of 3 for 200 ms adds
    // 600.
    intervalScaledValueSum += (value*delta);

System.out.println("SAM.update 4: lastUpdate= " + lastUpdate + " start= " + start + " intervalScaledValueSum= " + intervalScaledValueSum);
    // time to tally this interval and start a new one
    if (isSample)
    {
      // This returns the interval's time-weighted sum, not the average. Callers divide by the
      // interval length.
      if (intervalTimeDeltaSum != 0.0)
      {
        ret = intervalScaledValueSum;
System.out.println("SAM.update X: = "+intervalScaledValueSum+" "+intervalTimeDeltaSum+" "+(intervalScaledValueSum/intervalTimeDeltaSum)+" "+ret);
      }
      else
      {
        // With zero elapsed time there is nothing to weight, so the current value is returned
        // instead.
        ret = value; // use last no matter what from prev interval
      }
      // Summarize this one...
      timeDeltaSum += intervalTimeDeltaSum;
      lastIntervalTimeDeltaSum = intervalTimeDeltaSum;
      intervalTimeDeltaSum = 0.0;
      scaledValueSum += intervalScaledValueSum;
      intervalScaledValueSum = 0.0;

      // This interval is through.
      lastIntervalMaxValue = intervalMaxValue;
      intervalMaxValue = value;
      lastIntervalMinValue = intervalMinValue;
      intervalMinValue = value;
    }
System.out.println("SAM.update 5: intervalScaledValueSum= " + intervalScaledValueSum + " value= " + value);

    // Update value
    value += adjustAmount;

    // update maximums and min
    if (value > maxValue)
    {
      maxValue = value;
    }
    if (value < minValue)
    {
      minValue = value;
    }
    // An adjustment returns the new value. A sample returns the closed interval's sum.
    if (!isSample)
    {
      // Update interval
      if (value > intervalMaxValue)
      {
        intervalMaxValue = value;
      }
      if (value < intervalMinValue)
      {
        intervalMinValue = value;
      }
      ret = value;
    }
System.out.println("SAM.update 6: ret= " + ret);
    return ret;
  }

  public Number getValue()
  {
    lastSampleAverage = sampleAverage();
    return new Double(lastSampleAverage);
  }

  /**
   * This mixes completed intervals with the open one. With no time accumulated it returns 0.
   */
  public synchronized double getLifetimeAverage()
  {
    // Sum current value with sample sums...
    double currentScaledValueSum = scaledValueSum + intervalScaledValueSum;
    double currentTimeDeltaSum = timeDeltaSum + intervalTimeDeltaSum;
    return ((currentTimeDeltaSum != 0.0) ?
            currentScaledValueSum / currentTimeDeltaSum : 0.0);
  }

  public double getMinValue()
  {
    return minValue;
  }

  public double getMaxValue()
  {
    return maxValue;
  }

  public double adjust(double amount)
  {
    return update(amount, false);
  }

  public double adjust(double amount, long time)
  {
    return update(amount, false, time);
  }

  public double sample()
  {
    // Returns the time-weighted value sum of the last interval and starts a new sampling interval
    return update(0.0, true);
  }
  /**
   * Example: a sum of 600 over a 200 ms interval gives 3.0. A zero-length interval divides by
   * zero.
   */
  public double sampleAverage()
  {
    double val = update(0.0, true);
    // lastIntervalTimeDeltaSum is the length of the interval that the update call above just
    // closed.
    return ((val / lastIntervalTimeDeltaSum));
  }

  public double sample(long time)
  {
    return update(0.0, true, time);
  }

  public double getLastIntervalMinValue()
  {
    return lastIntervalMinValue;
  }
  public double getLastIntervalMaxValue()
  {
    return lastIntervalMaxValue;
  }
  public double getLastIntervalLength()
  {
    return lastIntervalTimeDeltaSum;
  }

}
