/*
 * Keeps the smallest value passed to sampleValue since creation or the last clear.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public class MinValueMetric extends AbstractMonitorMetric {
    /**
     * Starts at 0, so only negative samples lower it; example: samples 5 and 3 leave it at 0.
     */
    private long minValue = 0;

    public MinValueMetric(String name, String type, String description) {
        super(name, type, description);
    }

    public void clear() {
        this.minValue = 0;
    }

    public long longValue() {
        return this.minValue;
    }

    public Number getValue() {
        return longValue();
    }

    public void sampleValue(long value) {
        if (value < this.minValue) {
            this.minValue = value;
        }
    }
}
