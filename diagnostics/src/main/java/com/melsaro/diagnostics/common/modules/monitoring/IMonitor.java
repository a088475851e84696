/*
 * Declares a registry of metrics grouped by the provider that registered them, with operations to
 * add, remove, clear, print, visit and look up metrics, plus shutdown.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import java.io.DataOutput;
import java.io.IOException;

public interface IMonitor {
    void addMetric(IMetricProvider provider, IMonitorMetric metric);

    void clearAllMetrics(IMetricProvider provider);

    void clearAllMetrics();

    void removeMetric(IMetricProvider provider, IMonitorMetric metric);

    void removeAllMetrics(IMetricProvider provider);

    void removeAllMetrics();

    /**
     * Writes the metrics to a DataOutput, so IOException from that output reaches the caller.
     */
    void printAllMetrics(IMetricProvider provider, DataOutput out) throws IOException;

    void printAllMetrics(DataOutput out) throws IOException;

    void shutdown() throws InterruptedException;

    boolean forEachProvider(IProviderProcedure procedure);

    boolean forEachMetric(IMetricProvider provider, IMetricProcedure procedure);

    boolean forEachMetric(String providerName, IMetricProcedure procedure);

    /**
     * Looks a metric up by provider name, metric class, name and type together.
     */
    IMonitorMetric findMetric(String providerName, Class metricClass, String name, String type);

    /**
     * Every method here throws UnsupportedOperationException, including shutdown and both print
     * methods, so no call on this instance returns normally.
     */
    public static class Unsupported implements IMonitor {

        public void addMetric(IMetricProvider provider, IMonitorMetric metric) {
            throw new UnsupportedOperationException();
        }

        public void clearAllMetrics(IMetricProvider provider) {
            throw new UnsupportedOperationException();
        }

        public void clearAllMetrics() {
            throw new UnsupportedOperationException();
        }

        public void removeMetric(IMetricProvider provider, IMonitorMetric metric) {
            throw new UnsupportedOperationException();
        }

        public void removeAllMetrics(IMetricProvider provider) {
            throw new UnsupportedOperationException();
        }

        public void removeAllMetrics() {
            throw new UnsupportedOperationException();
        }

        public void printAllMetrics(IMetricProvider provider, DataOutput out) throws IOException {
            throw new UnsupportedOperationException();
        }

        public void printAllMetrics(DataOutput out) throws IOException {
            throw new UnsupportedOperationException();
        }

        public void shutdown() throws InterruptedException {
            throw new UnsupportedOperationException();
        }

        public boolean forEachProvider(IProviderProcedure procedure) {
            throw new UnsupportedOperationException();
        }

        public boolean forEachMetric(IMetricProvider provider, IMetricProcedure procedure) {
            throw new UnsupportedOperationException();
        }

        public boolean forEachMetric(String providerName, IMetricProcedure procedure) {
            throw new UnsupportedOperationException();
        }

        public IMonitorMetric findMetric(String providerName, Class metricClass, String name, String type) {
            throw new UnsupportedOperationException();
        }

    }
}
