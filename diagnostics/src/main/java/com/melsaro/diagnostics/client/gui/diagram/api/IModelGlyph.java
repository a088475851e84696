package com.melsaro.diagnostics.client.gui.diagram.api;

/**
 * A glyph that can be associated with a model element.
 */
public interface IModelGlyph extends IGlyph, IPLxGraphComponent
{
    /**
     * Marker interface only. It has no methods, so any model type can implement it to be attached.
     */
    interface IModelElement
    {
        // This interface is used to mark associated model elements
    }

    void setModelElement(IModelElement aElement);
    IModelElement getModelElement();
}
