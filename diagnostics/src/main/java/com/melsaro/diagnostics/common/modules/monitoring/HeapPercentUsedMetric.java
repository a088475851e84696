/*
 * Reports used heap as a percentage of the maximum heap the JVM may use, computed on each read;
 * clear always throws.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public class HeapPercentUsedMetric extends AbstractMonitorMetric {
    public static final Runtime RUNTIME = Runtime.getRuntime();
    public static final String METRIC_NAME = "Used heap percentage";

    public HeapPercentUsedMetric() {
        super(METRIC_NAME,
            "% heap used",
            Monitor.resourceManager.getString("metric.description.monitor.heap.used.percent"));
    }

    public Number getValue() {
        return Double.valueOf(doubleValue());
    }

    public double doubleValue() {
        long max = RUNTIME.maxMemory();
        // free here is max minus used, so max - free is the used bytes; example: max 1000, total
        // 400, free 100 give 30 percent.
        long free = max - (RUNTIME.totalMemory() - RUNTIME.freeMemory());
        return (double) (max - free) / max * 100;
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }
}
