/*
 * Factory callback that creates the shape for a given type object and parent object.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface IDiagramShapeListener
{
    IShape createShapeFor(Object aType, Object aParent);
}
