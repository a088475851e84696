/*
 * Builds a trend query for one metric, derived from a summary handle whose path, time range and
 * other settings it inherits. buildPath adds a metric element built from the metric's query
 * properties, and the action is fixed to "trend". An update frequency can be set explicitly;
 * otherwise the inherited default is used. The testing methods check that the rendered query
 * carries the trend action and names a specific probe group.
 */
package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.testing.TestingMethod;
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

    private static final String ACTION = "trend";

    /**
     * Metric whose trend is requested; only the summary-based constructor sets it.
     */
    private Metric metric;

    /**
     * Integer.MIN_VALUE marks "not set", so explicitly setting MIN_VALUE also falls back to the
     * inherited frequency.
     */
    private int updateFrequency = Integer.MIN_VALUE;

    TrendDataHandle(SummaryDataHandle parentDataHandle, Metric metric) {
        super(parentDataHandle);

        this.metric = metric;

        // Stores the fixed action in the inherited state so the rendered query carries it.
        setAction(getAction());
    }

    TrendDataHandle(String query) {
        super(query);
    }

    /**
     * @return The action of the data handle
     */
    public String getAction() {
        return ACTION;
    }

    protected String buildPath() {
        StringBuffer path = new StringBuffer(getPath());
        path.append("/metric");
        // The metric's query properties become the bracketed conditions appended after "/metric".
        Properties properties = MetricData.getQueryProperties(metric);
        QueryFactory.buildQueryPath(path, properties);

        return path.toString();
    }

    public void setUpdateFrequency(int updateFrequency) {
        this.updateFrequency = updateFrequency;
    }

    /**
     * Returns the explicitly set update frequency, or the default one if none was set.
     *
     * @return the update frequency in seconds
     */
    public int getUpdateFrequency() {
        if (Integer.MIN_VALUE == updateFrequency) {
            return super.getUpdateFrequency();
        }
        return updateFrequency;
    }

    @TestingMethod
    public void validateDataHandleQuery(IGranularityData granularityData, ProbeGroupData probeGroup) {

        String queryString = toString();

        // There should be an action, and it should be for the trends data handle
        int actionStringIndex = queryString.indexOf("action=");
        Assert.assertTrue(new StringBuffer()
                .append("Should have had an action! Query is: ").append(queryString).toString(), -1 != actionStringIndex);
        // Reads the value between "action=" and the next '&'. For "...action=trend&x=1" this
        // yields "trend". An action that is the last parameter has no '&' after it and fails the
        // second assertion.
        actionStringIndex += "action=".length();
        int endIndex = queryString.indexOf('&', actionStringIndex);
        Assert.assertTrue(new StringBuffer()
                .append("Action parameter is not terminated! Query is: ")
                .append(queryString).toString(), -1 != endIndex);

        String action = queryString.substring(actionStringIndex, endIndex);
        Assert.assertEquals(new StringBuffer().append(
                "Data handle should have been for trend! Query is: ").append(queryString).toString(),
                ACTION, action);
        // The inherited checks run only after the action check has passed.
        super.validateDataHandleQuery(granularityData, probeGroup);
    }    

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        // Data handle for trends should always be for a specific probegroup
        int index = queryString.indexOf("/probegroup[equals(name,'");
        if (-1 == index) {
            index = queryString.indexOf("/probegroup[name='");
            
        }
        Assert.assertTrue(
                new StringBuffer()
                        .append("Expected to have a specific probegroup in the data handle. Query is: ")
                        .append(queryString).toString(), -1 != index);
    }

}
