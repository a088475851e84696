/*
 * Computes numerator over denominator on every read instead of storing a value, and returns 0.0
 * when the denominator reads 0.0; clear is final and always throws, since no value of its own
 * exists to reset.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public class RatioMetric extends AbstractMonitorMetric
{
  protected IMonitorMetric numerator;
  protected IMonitorMetric denominator;

  public RatioMetric(String name, String type, String description, IMonitorMetric numerator, IMonitorMetric denominator)
  {
    super(name, type, description);
    this.numerator = numerator;
    this.denominator = denominator;
  }

  public final void clear()
  {
    throw new UnsupportedOperationException("can't clear composite metrics");
  }

  public double doubleValue()
  {
    double n = numerator.doubleValue();
    double d = denominator.doubleValue();

    return (d == 0.0)?0.0:n/d;
  }

  public Number getValue()
  {
    return doubleValue();
  }
}
