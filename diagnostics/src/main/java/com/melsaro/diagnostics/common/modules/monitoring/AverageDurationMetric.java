/*
 * Averages how long added amounts stay in the tracked value: the time-weighted interval sum
 * divided by the total of positive adjustments, with sample() doing nothing so the interval keeps
 * growing.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public class AverageDurationMetric extends LongSampleAverage {
    /**
     * Field initializers run after the superclass constructor, so any initial amount added here by
     * that constructor's update is reset to 0.0.
     */
    private double intervalValueSum = 0.0;

    public AverageDurationMetric( String name, String type, String description ) {
        this(name, type, description, 0.0);
    }

    public AverageDurationMetric( String name, String type, String description,
        double initialValue ) {
        super(name, type, description, initialValue);
    }

    @Override
    protected double update( double adjustAmount, boolean isSample, long time ) {
        double ret = super.update(adjustAmount, isSample, time);
        if (adjustAmount > 0.0) {
            intervalValueSum += adjustAmount;
        }
        return ret;
    }

    @Override
    public void sample() {
    }

    @Override
    public double doubleValue() {
        if (intervalValueSum > 0.0) {
            // Example: two adjust(1) calls, each undone by adjust(-1) 100 ms later, give 200 / 2 =
            // 100.
            return getIntervalScaledValueSum() / (intervalValueSum);
        }
        return 0.0;
    }

    @Override
    public synchronized double getLifetimeAverage() {
        return doubleValue();
    }

}
