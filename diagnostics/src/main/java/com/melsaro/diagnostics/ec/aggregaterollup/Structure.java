/*
 * Static helpers for merging aggregate data into a tree. One aggregates a record into the
 * latency-metric child of a node. The other merges a layer node into the child of the target node
 * that createChildNode returns for that layer's data.
 */
package com.melsaro.diagnostics.ec.aggregaterollup;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;

public class Structure {

  public static void rollupLatency(ITreeNode node, IAggregateRecord record) {
    ITreeNode latencyNode = node.createChildNode(MetricData.LATENCY_METRIC);
    IAggregateRecord nodeRecord = (IAggregateRecord) latencyNode.getRecord();
    nodeRecord.aggregate(record, null);
  }

  public static void rollupLayer(IAggregateTreeNode layerNode, IAggregateTreeNode toNode) {
    IAggregateTreeNode toChildNode = (IAggregateTreeNode)toNode.createChildNode(layerNode.getData());
    toChildNode.aggregate(layerNode, null);
  }
}
