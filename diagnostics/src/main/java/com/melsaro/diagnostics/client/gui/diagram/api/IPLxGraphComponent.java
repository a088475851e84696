package com.melsaro.diagnostics.client.gui.diagram.api;

/**
 * Allows new methods to be added as components are added to a graph.
 */
public interface IPLxGraphComponent
{
    /**
     * True when this component represents the given source object.
     */
    boolean isComponentFor(Object aSource);
}
