package com.melsaro.diagnostics.client.gui.diagram.api;

/**
 * Defines the functionality required to represent a link on a diagram.
 */
public interface ILinkShape
extends IShape
{
    /**
     * Called when a source or target shape moves, so the link can redraw to follow it.
     */
    void endpointMoved(IShape sender);

    void updateSelfLink();

    void updateSelectedLink();

    void setLineArrow(int aType);

    void setLineCap(int aType);

    void setLineJoin(int aType);

    IShape getSource();
    IShape getTarget();

    /**
     * True when the source and the target are the same shape, as with a recursive call.
     * updateSelfLink handles that drawing case.
     */
    boolean isSelfLink();
}
