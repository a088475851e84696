package com.melsaro.diagnostics.common.modules.monitoring;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Interface describing a particular monitored quantity being kept track of in
 * the system, along with its value. The expectation is that for a running
 * program this metric may change over time. An example of a metric could be
 * a running tally of the number of times a particular procedure is run.
 */
public interface IMonitorMetric {
    /**
     * Logging category name for monitoring.
     */
    public static final String MONITORING_CAT = "com.melsaro.opal.common.monitoring";

    /**
     * "Pretty-name" of the metric which is suitable for showing as a textual
     * description.
     */
    public String getName();

    /**
     * Set the name of this metric.
     */
    public void setName(String name);

    /**
     * Description of the metric
     */
    public String getDescription();

    /**
     * Value of the metric
     */
    public Number getValue();

    /**
     * Value of the metric as an integer
     */
    public int intValue();

    /**
     * Value of the metric as a long integer
     */
    public long longValue();

    /**
     * Value of the metric as a floating point
     */
    public float floatValue();

    /**
     * Value of the metric as a double precision floating point
     */
    public double doubleValue();

    /**
     * Reset this metric's value
     */
    public void clear();

    /**
     * Display information about this metric as a string
     */
    public String toString();

    /**
     * Writes the value to the given output; MetricLogger relies on this for its log lines.
     */
    public void print(DataOutput out) throws IOException;

    /**
     * Suggested "units" for the metric
     */
    public String getType();
}
