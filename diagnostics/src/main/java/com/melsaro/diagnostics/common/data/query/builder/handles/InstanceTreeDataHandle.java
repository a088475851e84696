/*
 * Fetches the instance tree beneath one tree summary node. The constructor takes the summary's
 * granularity and a single-bucket time interval, and captures the node's type id and metric key.
 * buildPath then appends these to the inherited path as an instance selector under the "tree"
 * action.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.data.query.builder.TimeInterval;

import junit.framework.Assert;

public class InstanceTreeDataHandle extends EnterpriseServerDataHandle<ITreeNode> {
    private static final String ACTION = "tree";

    private String typeId;
    private String metricKey;

    public InstanceTreeDataHandle(SummaryDataHandle parentDataHandle, TreeSummary treeSummary) {
        // Start and end are both the bucket time, so the query covers exactly one bucket.
        super(parentDataHandle, treeSummary.getGranularityData(), new TimeInterval(treeSummary.getBucketTime(), treeSummary.getBucketTime()));
        // The cast requires the summary's data to be TreeData; any other type throws
        // ClassCastException here.
        TreeData treeData = (TreeData) treeSummary.getData();
        // Byte.toString gives the signed decimal form, e.g. a type id of 5 becomes "5".
        typeId = Byte.toString(treeData.getTypeId());
        metricKey = treeData.getType().getKey();
		setAction(ACTION);
    }

    protected String buildPath() {
        StringBuffer path = new StringBuffer(getPath());
        // With typeId "5" and metricKey "cpu" this appends "/instance[id='5',type='cpu']" to the
        // path.
        path.append("/instance[id='").append(typeId).append("',type='").append(metricKey).append("']");
        return path.toString();
    }

    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        // Two selector spellings are checked, and the second is searched only when the first is
        // absent.
        int index = queryString.indexOf("/probegroup[equals(name,'");
        if (-1 == index)
            index = queryString.indexOf("/probegroup[name='");

        // The assertion passes only when neither selector form occurs, that is when index is still
        // -1.
        Assert.assertEquals("Expected to have some probegroup in the data handle. Query is: " + queryString, -1, index);
    }
}
