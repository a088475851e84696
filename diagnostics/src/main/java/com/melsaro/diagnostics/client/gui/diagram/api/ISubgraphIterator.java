package com.melsaro.diagnostics.client.gui.diagram.api;

import java.util.Iterator;

/**
 * An iterator to iterate across the subgraph of a method call but with an additional
 * method to return the call corresponding to the current node.
 */
public interface ISubgraphIterator extends Iterator
{
    /**
     * Returns the call for the node the iterator is currently on.
     */
    ICalledObjectShape getCall();
}
