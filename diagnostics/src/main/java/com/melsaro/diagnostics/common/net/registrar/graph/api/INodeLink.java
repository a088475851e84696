/*
 * Directed edge that points at one child node and carries a status.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.api;

public interface INodeLink extends IGraphElement
{
    public INode getChildNode();

    public void setChildNode(INode newNode);

}
