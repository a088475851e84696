/*
 * Contract for a diagram that is both a model-linked glyph and a property container. It owns a set
 * of shapes, the viewports that display it, selection and scrolling, and a modified flag with
 * first and last modification times as longs. It also handles persistence. Shapes are created from
 * a class name or a Class object and are then added or removed. Listeners and a controller are
 * plugged in through setters.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

import com.melsaro.diagnostics.client.gui.diagram.properties.api.IPropertyContainer;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ListIterator;

public interface IDiagram
extends IModelGlyph, IPropertyContainer
{
    void close();

    void setComponentListener(IDiagramComponentListener aComponentListener);

    void setShapeListener(IDiagramShapeListener aShapeListener);
    IDiagramShapeListener getShapeListener();

    void setName(String aName);
    String getName();

    ListIterator getShapeIterator();
    void clearSelection();
    void scrollSelectedToVisible();
    void scrollToVisible(IShape aShape);
    void setAllVisible(boolean aVisible);

    void setModified(boolean aValue);
    boolean isModified();
    long getFirstModifiedTime();
    long getLastModifiedTime();

    /**
     * Resolves the shape class from its name, so an unknown name surfaces as
     * ClassNotFoundException; the Class overloads skip that lookup.
     */
    IShape newShape(String aClassName) throws ClassNotFoundException;
    IShape newShape(Class aClass);
    IShape newShape(Class aClass, String aText);
    void addShape(IShape aShape);
    void removeShape(IShape aShape);

    int getViewportCount();
    IViewport getViewport(int aIdx);
    IViewport newViewport();
    int getViewportIndex(IViewport aViewport);
    void viewClosed();

    void rightClick(IShape shape, MouseEvent evt);

    boolean dropAllowed(Object aData);
    void checkForNewContainer(Object aData, IViewport viewport, Point loc);
    void finishNewContainer(Object aData, IViewport viewport);

    // ----------------------------------------------------------------------
    // Persistence
    // ----------------------------------------------------------------------
    boolean isInitialized();
    void initializeGraph();
    /**
     * Can fail with IOException or be interrupted; the controller set through setController offers
     * shouldPersist and persistComplete callbacks that take this diagram.
     */
    void persist() throws IOException, InterruptedException;

    /**
     * Get flag indicating if the data has CPU data or not.
     */
    boolean hasCpuData();

    /**
     * Sets flag indicating if the data has CPU data or not.
     */
    void setHasCpuData(boolean aHasCpuData);

    void setController(IDiagramController aController);

    // ----------------------------------------------------------------------
    // Listeners
    // ----------------------------------------------------------------------
    void addDiagramListener(IDiagramListener aListeners);
}
