/*
 * Handle for the set_threshold action on one metric of a parent summary handle. The path addresses
 * the metric by its encoded name and type key, and the action parameters come from the threshold
 * itself for that metric's type.
 */
package com.melsaro.diagnostics.common.data.query.builder.handles;

import com.melsaro.diagnostics.common.annotation.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.util.StringHelper;

import junit.framework.Assert;

public class ThresholdDataHandle extends EnterpriseServerDataHandle<Threshold> {
    private Threshold threshold;
    private Metric metric;
    private static final String ACTION = "set_threshold";

    ThresholdDataHandle(SummaryDataHandle parentDataHandle, Threshold threshold, Metric metric) {
        super(parentDataHandle);
        this.threshold = threshold;
        this.metric = metric;
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    protected String buildActionParams() {
        // The threshold decides its own parameter format, given the metric's type.
        return threshold.getActionParameters(metric.type);
    }

    @Override
    protected String buildPath() {
        // Appends /metric[name='<UTF-8 encoded name>',type='<type key>'] to the parent path; only
        // the name is encoded.
        StringBuffer path = new StringBuffer(getPath());
        path.append("/metric[name='");
        path.append(StringHelper.encodeUtf8(metric.getName()));
        path.append("',type='");
        path.append(metric.type.getKey());
        path.append("']");
        return path.toString();
    }

    @Override
    @TestingMethod
    protected void validateForAllProbeGroups(String queryString) {
        Assert.assertTrue(false);
    }
}
