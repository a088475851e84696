/*
 * Edge from a parent node to one child; it carries its own status and attributes, and the parent
 * keeps it in its link list.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.model;

import com.melsaro.diagnostics.common.net.registrar.graph.api.INode;
import com.melsaro.diagnostics.common.net.registrar.graph.api.INodeLink;

public class NodeLink extends GraphElement implements INodeLink
{
    private INode childNode;

    public NodeLink(INode newChildNode, String newStatus)
    {
        this.childNode = newChildNode;
        this.status = newStatus;
    }

    /**
     * Leaves the status at the inherited "uninitialized" default.
     */
    public NodeLink(INode newChildNode)
    {
        this.childNode = newChildNode;
    }

    public INode getChildNode()
    {
        return this.childNode;
    }
    
    public void setChildNode(INode newNode)
    {
    	this.childNode = newNode;
    }
}
