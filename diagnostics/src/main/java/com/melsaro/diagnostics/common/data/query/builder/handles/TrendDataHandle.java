/*
 * Handle for the trend action on one metric of a parent summary handle. The path is the parent
 * path with a /metric segment whose properties come from the metric, and a granularity must be set
 * before the granularity parameter can be built. Unlike the other handles, the update frequency is
 * stored per instance: initialised from the inherited value and later set directly or from a data
 * resolution. The validation methods are JUnit-based test helpers and require a specific probe
 * group in the query.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.query.QueryFactory;

import java.util.Properties;
import java.util.Set;

import junit.framework.Assert;

public class TrendDataHandle extends EnterpriseServerDataHandle<Set<Trend>> {

    private final Metric metric;
    private static final String ACTION = "trend";

    /**
     * Backs getUpdateFrequency, so the superclass value is read only once, in the constructor.
     */
    private int updateFrequency;
    /**
     * The summary handle this trend was built from, exposed through getParentDataHandle.
     */
    private final EnterpriseServerDataHandle parentDataHandle;

    public TrendDataHandle(SummaryDataHandle parentDataHandle, Metric metric) {
        super(parentDataHandle);
        this.parentDataHandle = parentDataHandle;
        this.metric = metric;
        // Records the trend action in the inherited state as well as returning it from getAction.
        setAction(getAction());

        this.updateFrequency = super.getUpdateFrequency();
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    public Metric getMetric() {
        return metric;
    }

    public EnterpriseServerDataHandle getParentDataHandle() {
        return parentDataHandle;
    }

    @Override
    protected String buildPath() {
        StringBuffer path = new StringBuffer(getPath());
        path.append("/metric");

        // The metric's query properties are written by QueryFactory into the same buffer, right
        // after /metric.
        Properties properties = MetricData.getQueryProperties(metric);

        QueryFactory.buildQueryPath(path, properties);
        return path.toString();
    }

    @Override
    protected String buildGranularityParameter() {
        // Throws IllegalStateException when no granularity is set, instead of building the
        // parameter without one.
        if (null == getGranularity()) {
            throw new IllegalStateException();
        }

        return super.buildGranularityParameter();
    }

    public void setUpdateFrequency(int updateFrequency) {
        this.updateFrequency = updateFrequency;
    }

    /**
     * Divides by 1000 after optional halving: 10000 halves to 5000 and gives 5, 5000 is not halved
     * and also gives 5, and anything under 1000 gives 0.
     */
    public void setUpdateFrequencyFromDataResolution(long dataResolution) {
        if (dataResolution > 5000) {
            // resolutions above 5 seconds are updated twice per resolution period
            dataResolution = dataResolution / 2;
        }
        int updateFrequency = (int) (dataResolution / 1000);
        setUpdateFrequency(updateFrequency);
    }

    @Override
    public int getUpdateFrequency() {
        return updateFrequency;
    }

    @Override
    @TestingMethod
    public void validateDataHandleQuery(IGranularityData granularityData, long expectedStart, long expectedEnd, ProbeGroupData probeGroup) {
        // Same action parsing as the summary handle, here expecting trend.
        String queryString = toString();
        int actionStringIndex = queryString.indexOf("action=");
        Assert.assertTrue("Should have had an action! Query is: " + queryString, (-1 != actionStringIndex));
        actionStringIndex += "action=".length();
        int endIndex = queryString.indexOf('&', actionStringIndex);
        Assert.assertTrue("Action parameter is not terminated! Query is: " + queryString, (-1 != endIndex));
        String action = queryString.substring(actionStringIndex, endIndex);
        Assert.assertEquals("Data handle should have been for trend! Query is: " + queryString, ACTION, action);

        super.validateDataHandleQuery(granularityData, expectedStart, expectedEnd, probeGroup);
    }

    @Override
    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        // Passes only when one of the two probegroup name forms appears, the opposite of the
        // summary handles' check.
        int index = queryString.indexOf("/probegroup[equals(name,'");
        if (-1 == index) {
            index = queryString.indexOf("/probegroup[name='");
        }

        Assert.assertTrue("Expected to have a specific probegroup in the data handle. Query is: " + queryString, -1 != index);
    }

}
