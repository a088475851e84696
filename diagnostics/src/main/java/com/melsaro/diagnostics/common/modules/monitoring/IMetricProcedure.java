package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * Callback for monitor metric iteration.
 *
 * This interface specifies a single operation apply(IMonitorMetric) for use in
 * iterating over all metrics invoking a specific procedure.
 * The method is intended to be used as a procedure in methods for invoking
 * a procedure on all metrics associated with a monitor (possibly for a
 * specified provider).
 *
 */
public interface IMetricProcedure {
    
    /**
     * Applies this procedure to a metric.
     *
     * @param metric  the metric to operate on
     *
     * @return true to continue iteration
     */
    boolean apply(IMonitorMetric metric);
}
