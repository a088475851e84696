/*
 * Callback invoked when a diagram changes; it receives the changed diagram.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface IDiagramListener
{
    void diagramChanged(IDiagram aDiagram);
}
