package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * Callback for provider iteration.
 *
 * This interface specifies a single operation apply(MetricProvider) for use in
 * iteration over metric providers.
 * The method is intended to be used as a procedure in methods for invoking
 * a procedure on metric providers associated with a monitor.
 *
 */
public interface IProviderProcedure {
    
    /**
     * Applies this procedure to a MetricProvider.
     *
     * @param provider  the metric provider
     *
     * @return true to continue iteration
     */
    boolean apply(IMetricProvider provider);
}
