package com.melsaro.diagnostics.client.gui.diagram.api;

import java.awt.geom.Rectangle2D;

/**
 * IShape is a basic interface for all of the shapes in a diagram. A shape is characterized by a set of
 * properties such as its size, it's position, etc.
 */
public interface IShape
    extends IModelGlyph
{
    /**
     * Shapes form a parent and child tree. If aTransitive is true, hasChild also searches
     * descendants.
     */
    void updateShape(Object aData);

    IShape getParent();
    void setParent(IShape aParent);

    void addChild(IShape aChild);
    void removeChild(IShape aChild);
    boolean hasChild(IShape aChild, boolean aTransitive);

    /**
     * Grows or shrinks this shape to fit its children.
     */
    void resizeToMatchChildren();
    void removeFromDiagram();
    void setFixedChild(boolean aValue);
    void lower();

    void setUserResizable(boolean aValue);
    void setUserMovable(boolean aValue);
    void setSelectable(boolean aValue);
    boolean isUserResizable();
    boolean isUserMovable();
    boolean isSelectable();
    void setSelected(boolean aValue);

    // Color  data
    void setLineThickness(float aValue);
    void setTransparency(float aValue);
    void setLineColor(IColor aColor);
    void setPaint(IPaint aPaint);
    IPaint getPaint();

    // Position data
    double getX();
    double getWidth();
    double getY();
    double getHeight();
    IPosition getPosition();
    void setPosition(IPosition aPosition);
    void setPosition(double aX, double aY);

    // Size data
    ISize getSize();
    void setSize(ISize aSize);
    void setSize(double aWidth, double aHeight);

    // Bounds data
    Rectangle2D getBounds();

    /**
     * The diagram that owns this shape, set when the shape is added.
     */
    IDiagram getDiagram();
    void setDiagram(IDiagram aDiagram);

    String getToolTipText();
}
