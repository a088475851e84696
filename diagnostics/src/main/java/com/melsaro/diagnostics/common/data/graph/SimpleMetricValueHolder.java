/*
 * Immutable pair of units and a double value.
 */
package com.melsaro.diagnostics.common.data.graph;

public class SimpleMetricValueHolder implements MetricValueHolder, Comparable<SimpleMetricValueHolder> {
    private final Metric.Units units;
    private final double value;

    public SimpleMetricValueHolder(Metric.Units units, double value) {
        this.units = units;
        this.value = value;
    }

    public Metric.Units getMetricUnits() {
        return units;
    }

    public double getMetricValue() {
        return value;
    }

    /**
     * Orders by value alone, ignoring units, and a null argument counts as smaller.
     * Double.compareTo places NaN above every number and -0.0 below 0.0.
     */
    public int compareTo(SimpleMetricValueHolder that) {
        if (that == null) {
            return 1;
        } else {
            return new Double(this.getMetricValue()).compareTo(new Double(that.getMetricValue()));
        }
    }
}
