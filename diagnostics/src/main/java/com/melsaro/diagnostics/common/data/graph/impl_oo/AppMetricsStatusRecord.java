package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.node.AppMetricsData;

/**
 * <code>StatusRecord</code> specialization for <code>AppMetricsData</code>
 * where the rollup rule is to have the parent assume the status of the
 * worst child.
 */
public class AppMetricsStatusRecord extends StatusRecord
{
    private static final long serialVersionUID = -660810118663432210L;

    public AppMetricsStatusRecord(IAggregateNode node) {
        super(node);
        // These asserts only run with assertions enabled; otherwise other node types pass through
        // unchecked.
        assert node instanceof BucketedAggregateTreeNode;
        assert node.getData() instanceof AppMetricsData;
    }

    @Override
    protected byte evaluateWorstChildRule(INode<?> node, IGranularity granularity)
    {
        // The status is taken straight from the worst child, whatever the granularity.
        return getWorstChildStatus(node);
    }
}
