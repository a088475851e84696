/*
 * Declares a call node that is both an aggregate record and a node, and exposes its child graph
 * node.
 */
package com.melsaro.diagnostics.common.data.graph;

public interface IGraphCallNode extends IAggregateRecord, INode {
  public IGraphNode getChildNode();
}
