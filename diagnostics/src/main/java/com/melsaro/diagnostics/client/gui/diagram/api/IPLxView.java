/*
 * Exposes the parts of a JLoox view that the diagram code needs: the graph it shows, scrolling,
 * zoom, listener registration and right-click handling.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

import com.loox.jloox.LxAbstractGraph;

import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * IPLxView is used to access instances of com.loox.jloox.LxView.
 */
public interface IPLxView
{
    LxAbstractGraph getGraph();

    void scrollRectToVisible(Rectangle aRect);

    /**
     * User data is typed as IPLxViewComponent, which links the view back to its hosting component.
     */
    void setUserData(IPLxViewComponent aUserData);

    IPLxViewComponent getUserData();

    void setZoomFactor(double aLevel);

    double getZoomFactor();

    void removeMouseListener(MouseListener aListener);

    void removeMouseMotionListener(MouseMotionListener aListener);

    void removeKeyListener(KeyListener aListener);

    void addMouseListener(MouseListener aListener);

    void addMouseMotionListener(MouseMotionListener aListener);

    void addKeyListener(KeyListener aListener);

    void rightClick(IShape aItem, MouseEvent aEvt);
}
