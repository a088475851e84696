package com.melsaro.diagnostics.common.metrics;

import java.util.Properties;

/**
 * A collector of application metrics (JMX, DMS, ...) run inside the probe. The probe initializes it with its
 * properties and the names of the metrics wanted, then asks it to collect their values periodically.
 */
public interface IApplicationMetricCollector {

    /**
     * Prepares the collector for the given metrics.
     *
     * @param props       the collector's properties
     * @param metricNames the metrics to collect, in the order {@link #collect(double[])} fills them
     * @return the metric names the collector will fill, or null when it is not ready yet and
     *         initialize must be called again later
     * @throws InitializationException when the collector cannot be made ready
     */
    String[] initialize(Properties props, String[] metricNames) throws InitializationException;

    /**
     * Re-initializes the collector after its configuration changed.
     */
    String[] configChanged(Properties props, String[] metricNames) throws InitializationException;

    /**
     * @return every metric name this collector can offer
     */
    String[] getAvailableMetrics();

    /**
     * Fills <code>values</code> with the current value of each metric, in the order given to initialize.
     */
    void collect(double[] values) throws CollectionFailedException;

    /**
     * Releases what the collector holds.
     */
    void shutdown();
}
