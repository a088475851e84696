package com.melsaro.diagnostics.client.gui.diagram.api;

/**
 * A viewport is more closely related to a presentation than the idea of a frame
 * interface. Not all frame implementations are presentations, but viewports are
 * a specific type of presentation.
 */
public interface IViewport extends IGlyph, IPLxViewComponent
{
    /**
     * A viewport shows one diagram through one JLoox view.
     */
    IDiagram getDiagram();
    void close();
    IPLxView getView();

    /**
     * Whether Alt is held down during the current interaction.
     */
    boolean isAltPressed();
}
