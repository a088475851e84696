package com.melsaro.diagnostics.client.gui.diagram.swing;

import com.melsaro.diagnostics.client.gui.diagram.api.IShape;

import java.awt.event.MouseEvent;

import javax.swing.event.ChangeEvent;

/**
 * This interface is implemented by diagram view listeners
 * 
 */
public interface IPLxViewListener {

    /**
     * The zoom level was changed
     * 
     * @param event
     *            The change event
     */
    void zoomChanged(ChangeEvent event);

    /**
     * The user right-clicked on the diagram
     * 
     * @param shape
     *            The shape clicked on
     * @param me
     *            The mouse event
     */
    void rightClick(IShape shape, MouseEvent me);

}
