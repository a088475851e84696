/*
 * Tracks a value over time and averages it weighted by how long each level was held, both per
 * sampling interval and over its lifetime. Every change goes through the synchronized update,
 * which first adds value times elapsed milliseconds to the interval sums and only then applies the
 * change. sample() closes the interval, folds it into the lifetime sums and stores the interval
 * average so doubleValue can read it without locking.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * {@link IMonitorMetric} for the time-weighted average of a value, computed
 * per sampling interval.
 */
public class LongSampleAverage extends AbstractMonitorMetric implements ISamplingMetric {

    private long start = Long.MIN_VALUE;
    private double timeDeltaSum = 0.0;
    private double scaledValueSum = 0.0;
    private double value;
    private long lastUpdate = Long.MIN_VALUE;
    private double intervalTimeDeltaSum = 0.0;
    /**
     * Sum of value times milliseconds since the last sample; divided by intervalTimeDeltaSum it
     * gives the interval average.
     */
    private double intervalScaledValueSum = 0.0;
    /**
     * These are used to avoid synchronization while still having sane values returned.
     */
    private double lastIntervalTimeDeltaSum = 0.0;
    private double lastIntervalValue;

    public LongSampleAverage(String name, String type, String description) {
        super(name, type, description);
        // Records the first timestamp, so elapsed time is measured from construction.
        update(0.0, true);
    }

    public LongSampleAverage(String name, String type, String description, double initialValue) {
        super(name, type, description);
        update(initialValue, true);
    }

    protected double update(double adjustAmount, boolean isSample) {
        long now = System.currentTimeMillis();
        return this.update(adjustAmount, isSample, now);
    }

    /**
     * Example: from value 0, adjust(5) 100 ms after the last update adds 0 to the scaled sum; a
     * sample 200 ms later adds 5 * 200 = 1000 over a 300 ms interval and returns 1000.
     */
    protected synchronized double update(double adjustAmount, boolean isSample, long time) {
        double ret = 0;
        long delta = 0;
        if (this.lastUpdate != Long.MIN_VALUE) {
            delta = time - this.lastUpdate;
        }
        this.intervalTimeDeltaSum += delta;
        if (time != Long.MIN_VALUE) {
            // The stored timestamp is the current clock, not the time argument.
            this.lastUpdate = System.currentTimeMillis();
        }
        if (this.start == Long.MIN_VALUE && this.lastUpdate != Long.MIN_VALUE) {
            this.start = this.lastUpdate;
        }
        this.intervalScaledValueSum += (this.value * delta);
        if (isSample) {
            if (this.intervalTimeDeltaSum != 0) {
                ret = this.intervalScaledValueSum;
            } else {
                ret = this.value;
            }
            this.timeDeltaSum += this.intervalTimeDeltaSum;
            lastIntervalTimeDeltaSum = this.intervalTimeDeltaSum;
            this.intervalTimeDeltaSum = 0;
            this.scaledValueSum += this.intervalScaledValueSum;
            this.intervalScaledValueSum = 0;
        }
        this.value += adjustAmount;
        if (!isSample) {
            ret = this.value;
        }
        return ret;
    }

    public Number getValue() {
        return Double.valueOf(doubleValue());
    }

    public double doubleValue() {
        /*
         * return the value as it was recorded at the moment of the last sample.
         */
        return this.lastIntervalValue;
    }

    public synchronized double getLifetimeAverage() {
        // Includes the still-open interval up to the last update; returns 0.0 when no time has
        // elapsed.
        double currentScaledValueSum = this.scaledValueSum + this.intervalScaledValueSum;
        double currentTimeDeltaSum = this.timeDeltaSum + this.intervalTimeDeltaSum;
        if (currentTimeDeltaSum != 0) {
            return currentScaledValueSum / currentTimeDeltaSum;
        }
        return 0.0;
    }

    public void adjust(double amount) {
        this.update(amount, false);
    }

    public synchronized void set(double amount) {
        // Synchronized so reading value and applying the difference happen together.
        this.update(amount - this.value, false);
    }

    public synchronized void sample() {
        double val = this.update(0.0, true);
        /*
         * when a sample is taken, the average over the finished interval is recorded.
         * this allows a non-synchronized call to doubleValue.
         */
        this.lastIntervalValue = val / this.lastIntervalTimeDeltaSum;
    }

    public double getLastIntervalLength() {
        return lastIntervalTimeDeltaSum;
    }

    public void clear() {
        this.lastIntervalValue = 0.0;
        // Only closes the current interval; value and the lifetime sums are kept.
        this.update(0.0, true);
    }

    protected double getIntervalScaledValueSum() {
        return intervalScaledValueSum;
    }
}
