/*
 * Declares a source of one numeric metric value together with its units.
 */
package com.melsaro.diagnostics.common.data.graph;

public interface MetricValueHolder
{
    public Metric.Units getMetricUnits();
    public double        getMetricValue(); 
}
