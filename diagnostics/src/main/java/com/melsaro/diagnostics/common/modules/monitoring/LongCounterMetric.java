package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * {@link IMonitorMetric} for a long counter.
 */
public class LongCounterMetric extends AbstractMonitorMetric {

    /**
     * volatile makes each write visible, but += and ++ are not atomic, so concurrent updates can
     * be lost.
     */
    protected volatile long count = 0;

    public LongCounterMetric(String name, String type, String description) {
        super(name, type, description);
        this.count = 0;
    }

    public LongCounterMetric(String name, String type, String description, long initialCount) {
        super(name, type, description);
        this.count = initialCount;
    }

    /**
     * Increase the number stored in the metric
     */
    public long increment(long amount) {
        // This read-modify-write is not atomic.
        count += amount;
        return count;
    }

    /**
     * Decrease the number stored in the metric
     */
    public long decrement(long amount) {
        count -= amount;
        return count;
    }

    /**
     * Increase the number stored in the metric by 1
     */
    public void increment() {
        count++;
    }

    /**
     * Decrease the number stored in the metric by 1
     */
    public void decrement() {
        count--;
    }

    /**
     * Set the number stored in the metric
     */
    public void set(long value) {
        count = value;
    }

    public Number getValue() {
        return Long.valueOf(count);
    }

    public long longValue() {
        return count;
    }

    public void clear() {
        this.count = 0;
    }
}
