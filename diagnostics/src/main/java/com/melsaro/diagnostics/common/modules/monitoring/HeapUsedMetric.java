/*
 * Reports heap bytes in use, computed on each read as allocated heap minus its free part; clear
 * always throws.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public class HeapUsedMetric extends AbstractMonitorMetric {
    public static final Runtime RUNTIME = Runtime.getRuntime();
    public static final String METRIC_NAME = "Used heap";

    public HeapUsedMetric() {
        super(METRIC_NAME,
            "heap bytes used",
            Monitor.resourceManager.getString("metric.description.monitor.heap.used"));
    }

    public Number getValue() {
        return longValue();
    }

    public long longValue() {
        // Example: 400 MB allocated with 100 MB free gives 300 MB used.
        return RUNTIME.totalMemory() - RUNTIME.freeMemory();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }
}
