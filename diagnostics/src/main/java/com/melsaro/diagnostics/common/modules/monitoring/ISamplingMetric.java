package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * A specialized type of metric which is updated periodically by an outside
 * actor, rather than updating itself external to the monitoring system.
 *
 */
public interface ISamplingMetric extends IMonitorMetric {

    /**
     * Takes a sample of the value upon which this metric is based.  This may
     * be a single or composite value, but should represent a single point in 
     * time.
     */
    void sample();
}
