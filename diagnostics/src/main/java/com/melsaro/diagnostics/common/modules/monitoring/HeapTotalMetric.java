/*
 * Reports the maximum heap the JVM will attempt to use, not the heap currently allocated; clear
 * always throws.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public class HeapTotalMetric extends AbstractMonitorMetric {
    public static final Runtime RUNTIME = Runtime.getRuntime();
    public static final String METRIC_NAME = "Total heap";

    public HeapTotalMetric() {
        super(METRIC_NAME,
            "heap bytes total",
            Monitor.resourceManager.getString("metric.description.monitor.heap.total"));
    }

    public Number getValue() {
        return longValue();
    }

    public long longValue() {
        // Runtime.maxMemory returns Long.MAX_VALUE when there is no inherent limit.
        return RUNTIME.maxMemory();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }
}
