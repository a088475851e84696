package com.melsaro.diagnostics.client.gui.diagram.api;

/**
 * Callback used by visitSubgraph.
 */
public interface ISubgraphVisitor
{
    /**
     * Method called with the current node and calls made on the current node as well as an iterator for the remaining nodes
     * 
     * @param aCurrent The current node
     * @param aCall The current call
     * @param aIterator An iterator for the remaining subgraph
     * @return true to continue, false to terminate this portion of the traversal
     */
    boolean visit(ICalledObjectShape aCurrent, IMethodCallShape aCall, ISubgraphIterator aIterator);
}
