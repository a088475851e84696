/*
 * Persistence callbacks for a diagram: shouldPersist returns a String, and persistComplete may
 * throw IOException.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

import java.io.IOException;

public interface IDiagramController
{
    String shouldPersist(IDiagram aDiagram);
    void persistComplete(IDiagram aDiagram) throws IOException;
}
