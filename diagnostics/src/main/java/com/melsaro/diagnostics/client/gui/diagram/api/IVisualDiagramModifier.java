/*
 * Visual modifier bound to a call graph diagram and a graph summary. It reacts to diagram
 * attribute changes and can take part in a per-shape pass through visit and reset, with finish as
 * a separate step.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

import com.melsaro.diagnostics.client.gui.diagram.properties.api.IVisualModifier;

public interface IVisualDiagramModifier extends IVisualModifier
{
    /**
     * Attribute code that can be passed to diagramAttributeChanged; it is the only such value
     * defined here.
     */
    public final static int INITIALIZED_ATTRIB = 1;

    // ----------------------------------------------------------------------
    // Accessors
    // ----------------------------------------------------------------------
    void setGraphSummary(IGraphSummary aGraphSummary);
    void setDiagram(ICallGraphDiagram aDiagram);
    ICallGraphDiagram getDiagram();

    // ----------------------------------------------------------------------
    // IVisualModifier Interface
    // ----------------------------------------------------------------------
    void diagramAttributeChanged(int aAttribute);

    // ----------------------------------------------------------------------
    // Member Functions
    // ----------------------------------------------------------------------
    void finish();
    /**
     * Tells callers whether this modifier wants visit called on shapes.
     */
    boolean requiresVisit();
    void visit(IShape aShape);
    void reset(IShape aShape);
}
