package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * Callback for provider iteration.
 * This interface specifies a single operation apply(MetricProvider provider,
 * IMonitorMetric metric) for use in iterating over all metric providers and metrics,
 * simultaneously invoking a specific procedure.
 * The method is intended to be used as a procedure in methods for invoking
 * a procedure on all objects implementing IMetricProvider in the system,
 * passing the provider and each metric
 * object to the given procedure.
 *
 */
public interface IProviderMetricPairProcedure {
    
    /**
     * Applies this procedure to the given provider and metric.
     *
     * @param provider  the IMetricProvider to operate on
     * @param metric    the metric to operate on
     *
     * @return true to continue iteration
     */
    boolean apply(IMetricProvider provider, IMonitorMetric metric);
}
