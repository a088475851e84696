package com.melsaro.diagnostics.ec.util;

import com.melsaro.diagnostics.ec.api.IAggregateableObject;
import com.melsaro.diagnostics.ec.api.ITxnNode;

/**
 * A transaction tree queued for aggregation into a bucket type other than its own.
 */
public class AggregationUnit implements IAggregateableObject
{
    public final ITxnNode nodeToAggregate;

    /**
     * The <code>TxnType</code> of the buckets to aggregate into.
     */
    public final int targetType;

    public AggregationUnit(ITxnNode nodeToAggregate, int targetType)
    {
        this.nodeToAggregate = nodeToAggregate;
        this.targetType = targetType;
    }

    public int getAggregationAlgorithmType()
    {
        return TXNNODE_AGGREGATION;
    }
}
