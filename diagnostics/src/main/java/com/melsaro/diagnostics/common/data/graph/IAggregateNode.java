package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;

public interface IAggregateNode extends INode {

  IAggregateNode getChildNode(INodeData nodeData);
  
  /**
   * The counterpart of getChildNode, keyed by the same node data.
   */
  INode deleteChildNode(INodeData nodeData);

  /**
   * Aggregates a node. Note this includes all aggregate records created by the context, but does <b>not include aggregation
   * of children.</b> 
   */
  public void aggregate(ITreeNode nodeToAggregate, IAggregationContext context);
  
  /**
   * Aggregates the children of the given node. Note this includes aggregation of all descendents, i.e. <b>not just immediate 
   * children.</b>
   */
  public void aggregateChildren(ITreeNode nodeToAggregateChildrenFor, IAggregationContext context); 
  
}
