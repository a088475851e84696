/*
 * Callback that builds a model object for a newly created diagram component of the given type.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface IDiagramComponentListener
{
    Object createModelForNewComponent(Object aType);
}
