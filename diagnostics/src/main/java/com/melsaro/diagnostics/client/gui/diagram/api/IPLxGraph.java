package com.melsaro.diagnostics.client.gui.diagram.api;

/**
 * This interface is used to mark instances of PLx graph implementation classes. This allows user data to be
 * attached to a PLx graph, but avoids any dependencies that this application has on specific PLx graph
 * instances.
 */
public interface IPLxGraph
{
    /**
     * Lets diagram objects be found from a graph without depending on its concrete class.
     */
    Object getUserData();
}
