package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;

import java.util.Set;

/**
 * Interface for objects which can provide values based on metrics.
 *
 */
public interface IValueForMetricProvider {
    /**
     * Get the value for the specified metric type.
     *
     * @param metric the metric to retrieve the value for.
     * @return The value corresponding to the metric, or NaN if there is no corresponding value.
     */
    Number getValueForMetric(Metric metric);

    /**
     * Returns the instance of the threshold for the given metric, or null if there is
     * no corresponding threshold known for that value.
     *
     * @param metric the metric to check for a threshold.
     * @return the threshold corresponding to the given metric, or null if there is no corresponding threshold.
     */
    Threshold getThresholdForMetric(Metric metric);

    /**
     * Returns the record that backs the given metric's value.
     */
    IRecord getRecordForMetric(Metric metric);

    /**
     * Lists the metric types for which this provider has values.
     */
    Set<Metric.Type> getMetricTypes();
}
