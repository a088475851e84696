package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.StringHelper;

import junit.framework.Assert;

/**
 * Handle that sends a "set_threshold" action for one metric under a summary handle.
 */
public class ThresholdDataHandle extends EnterpriseServerDataHandle<Double> {

    private static final String ACTION = "set_threshold";

    private double threshold;

    private Metric metric;

    ThresholdDataHandle(
            SummaryDataHandle parentDataHandle, double threshold,
            Metric metric) {
        super(parentDataHandle);

        // The time window is copied from the parent summary handle at construction, so later
        // changes to the parent's times are not picked up.
        setStartTime(parentDataHandle.getStartTime());
        setEndTime(parentDataHandle.getEndTime());
        this.threshold = threshold;
        this.metric = metric;
    }

    /**
     * @return The action of the data handle
     */
    public String getAction() {
        return ACTION;
    }

    protected String buildActionParams() {
        // Quotes, brackets and equals signs in the granularity name are escaped so they cannot end
        // the quoted name='...' value early.
        String thresholdParam = new StringBuffer().append("name='")
                .append(StringHelper.escape(getGranularity().getName(), "[='\"]")).append("'").toString();
        thresholdParam = new StringBuffer().append(thresholdParam)
                .append(",value='").append(threshold).append("'").toString();

        return thresholdParam;
    }

    /**
     * Path is always specific to find a particular metric name and type
     *
     * @return the query path for the metric
     */
    protected String buildPath() {
        StringBuffer path = new StringBuffer(getPath());
        path.append("/metric");
        // The metric name goes in without escaping, unlike the granularity name in the action
        // parameters.
        path.append("[name='").append(metric.getName());
        path.append("',type='").append(metric.type.getKey());
        path.append("']");
        return path.toString();
    }

    /**
     * Threshold data handles should always be specific about which probegroup they are dealing with
     * @param queryString the query to validate
     */
    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        // Fails on every call, because a threshold query must never target all probe groups.
        Assert.assertTrue(false); // Thresholds should always have a specific probegroup
    }

}
