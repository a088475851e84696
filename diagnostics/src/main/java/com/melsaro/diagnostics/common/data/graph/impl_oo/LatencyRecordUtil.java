package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;

/*
 * A helper class with static methods for fetching the latency record from the model.
 */
public class LatencyRecordUtil {


    /**
     * Call to get the latency record appropriate to the given node.
     * If this node does not delegate to its latency child, it simply returns its own record.
     *
     * @param node IAggregationNode
     * @param context RecordContext
     * @return IAggregateTimedRecord
     */
    public static IAggregateTimedRecord getLatencyRecord(IAggregateNode node, INode.RecordContext context) {
        // A null node gives null rather than an exception.
        if (null != node) {
            IAggregateNode latencyNode = getLatencyNode(node);
            if (null != latencyNode) {
                // Prefer the latency child when one exists; otherwise the node's own record is
                // used.
                node = latencyNode;
            }
            IRecord rec = context.getRecord(node);
            // Returns null when the record is missing or is not a timed aggregate.
            if (rec instanceof IAggregateTimedRecord) {
                return (IAggregateTimedRecord) rec;
            }
        }
        return null;
    }


    /**
     * Call to get the exclusive latency record appropriate to the given node.
     * If this node does not delegate to its latency child, it simply returns its own exclusive record.
     *
     * @param node IAggregationNode
     * @param context RecordContext
     * @return IAggregateTimedRecord
     */
    public static IAggregateTimedRecord getExclusiveLatencyRecord(IAggregateNode node, INode.RecordContext context) {
        if (null != node) {
            // Same fallback as getLatencyRecord, but keyed by the exclusive latency child.
            IAggregateNode excl = getExclusiveLatencyNode(node);
            if (null != excl) {
                node = excl;
            }
            IRecord rec = context.getRecord(node);
            if (rec instanceof IAggregateTimedRecord) {
                return (IAggregateTimedRecord) rec;
            }
        }
        return null;
    }


    /**
     * Call to get a node which will give access to the appropriate latency record.
     * This method will not return an exclusive descendant.
     *
     * @param node IAggregationNode
     * @return IAggregationNode
     */
    public static IAggregateNode getLatencyNode(IAggregateNode node) {
        IAggregateNode latencyNode = null;
        if (null != node) {
            // Only direct children are examined; the exclusive latency metric is never returned
            // here.
            latencyNode = node.getChildNode(MetricData.LATENCY_METRIC);
        }
        return latencyNode;
    }


    /**
     * Call to get a node which will give access to the appropriate latency exclusive record.
     *
     * @param node IAggregationNode
     * @return IAggregationNode
     */
    public static IAggregateNode getExclusiveLatencyNode(IAggregateNode node) {
        // Returns null when the node is null or has no exclusive latency child.
        IAggregateNode latencyNode = null;
        if (null != node) {
            latencyNode = node.getChildNode(MetricData.EXCLUSIVE_LATENCY_METRIC);
        }
        return latencyNode;
    }
}
