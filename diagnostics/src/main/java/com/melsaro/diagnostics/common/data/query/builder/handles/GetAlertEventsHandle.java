/*
 * Fetches alert events for a group-by from a data source under the "get_alert_events" action,
 * polled at a fixed 30 seconds. The path falls back to "probegroup" when the inherited path is
 * null or empty, and path parameters are then appended. The filter-set constructor delegates to
 * the plain one and then attaches its filters.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEventHolder;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;

import junit.framework.Assert;

public class GetAlertEventsHandle extends EnterpriseServerDataHandle<AlertEventHolder> {

    private static final String ACTION = "get_alert_events";
    private static final int ALERT_EVENTS_UPDATE_FREQ_SECONDS = 30;

    GetAlertEventsHandle (GroupBy groupBy, DataSource dataSource) {
        super(groupBy, null, ACTION, dataSource);
    }

    GetAlertEventsHandle (GroupBy groupBy, DataSource dataSource, FilterSet filterSet) {
        this(groupBy, dataSource);
        // Assigned only after the delegated constructor has finished.
        this.filterSet = filterSet;
    }

    public String getAction() {
        return ACTION;
    }

    protected String buildPath() {
        StringBuffer queryPath = new StringBuffer();
        String path = getPath();
        // Null and empty are treated alike, so the built path always starts with a non-empty base,
        // e.g. "" gives "probegroup" followed by any parameters.
        if (null == path || 0 == path.length()) {
            path = "probegroup";
        }
        queryPath.append(path);
        appendPathParameters(queryPath);
        return queryPath.toString();
    }

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        Assert.assertTrue(false);
    }

    public int getUpdateFrequency() {
       // Ignores the inherited frequency entirely instead of clamping it, so this is 30 whatever
       // the base class reports.
       return ALERT_EVENTS_UPDATE_FREQ_SECONDS;
    }

}
