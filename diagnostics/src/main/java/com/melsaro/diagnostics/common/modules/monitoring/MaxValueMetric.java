/*
 * Keeps the largest value passed to sampleValue since creation or the last clear.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public class MaxValueMetric extends AbstractMonitorMetric {
    /**
     * Starts at 0, so samples that are zero or negative never change it; clear resets it to 0.
     */
    private long maxValue = 0;

    public MaxValueMetric(String name, String type, String description) {
        super(name, type, description);
    }

    public void clear() {
        this.maxValue = 0;
    }

    public long longValue() {
        return this.maxValue;
    }

    public Number getValue() {
        return longValue();
    }

    public void sampleValue(long value) {
        if (value > this.maxValue) {
            this.maxValue = value;
        }
    }
}
