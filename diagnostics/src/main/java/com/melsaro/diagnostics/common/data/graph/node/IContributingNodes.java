package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;

import java.util.List;

/**
 * Interface used to query for the list of child nodes, so that data can be gathered from unique instances of nodes rather than deep
 * copying all the data.
 */
public interface IContributingNodes {
    /**
     * Returns the List of nodes of the specified level that should be considered when gathering data for this node. This is
     * generally used on Composite Nodes.
     */
    public List<INode> getContributingNodes(ITreeTraverser.Level level);
}
