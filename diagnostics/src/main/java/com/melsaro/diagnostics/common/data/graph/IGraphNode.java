/*
 * Declares a graph node that accepts child call nodes and looks up a child call by node data.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;

public interface IGraphNode extends INode {
  public void addChildCall(IGraphCallNode callNode);

  public IGraphCallNode getChildCall(INodeData nodeData);
}
