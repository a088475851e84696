/*
 * Builds a topology data handle whose path names the grouping and whose query is the base
 * granularity and time-interval query, optionally extended with a path filter. The constructor
 * computes both strings in static helpers before handing them to the abstract topology parent.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.data.query.builder.TimeInterval;
import com.melsaro.diagnostics.common.util.StringHelper;

public class ServerRequestTopologyDataHandle extends AbstractTopologyDataHandle {

    /**
     * The <Customer> placeholder is replaced by the grouping's display name in buildPath.
     */
    private static final String URI_PATH = "/rest/data/customer/<Customer>/fragment/topology";

    public ServerRequestTopologyDataHandle(DataSource dataSource, GroupBy groupBy, String pathAndServer,
        IGranularityData granularity, TimeInterval timeInterval) throws IllegalArgumentException {
        super(dataSource, buildPath(groupBy), buildQuery(granularity, timeInterval, pathAndServer));
    }

    /**
     * Static because it runs inside the super(...) argument list, before this object exists; the
     * same holds for buildPath.
     */
    private static String buildQuery(IGranularityData granularity, TimeInterval timeInterval, String pathAndServer) {
        StringBuffer queryBuffer = new StringBuffer(AbstractTopologyDataHandle.buildQuery(granularity, timeInterval));
        // An empty pathAndServer adds nothing, so the query equals the base one; otherwise it
        // becomes base + "&path=" + value, with the value appended as given and not encoded.
        if (!StringHelper.isEmpty(pathAndServer)) {
            queryBuffer.append('&').append("path").append("=").append(pathAndServer);
        }
        return queryBuffer.toString();
    }

    private static String buildPath(GroupBy groupBy) {
        return URI_PATH.replace("<Customer>", groupBy.getDisplayName());
    }
}
