package com.melsaro.diagnostics.common.data.graph;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A graph container just returns the models associated with a Graph
 */
public interface IGraphContainer extends Serializable
{
    /**
     * Iterates over the graph's top-level nodes.
     */
    public Iterator<IGraphNode> getRootIterator();

    /**
     * True when the node is one of the roots returned by getRootIterator.
     */
    public boolean isRootNode(IGraphNode node);
}
