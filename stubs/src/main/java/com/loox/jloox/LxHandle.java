/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a point of a component to which links attach.
 */
package com.loox.jloox;

import java.awt.geom.Point2D;

public class LxHandle {

    private final LxComponent component;
    private final double relX;
    private final double relY;
    private boolean linkable = true;

    /** A handle at (relX, relY) of the component's bounds, each 0..1. */
    public LxHandle(LxComponent component, double relX, double relY) {
        this.component = component;
        this.relX = relX;
        this.relY = relY;
    }

    public LxComponent getComponent() {
        return component;
    }

    public boolean isLinkable() {
        return linkable;
    }

    public void setLinkable(boolean linkable) {
        this.linkable = linkable;
    }

    public Point2D getLocation() {
        return new Point2D.Double(component.getX() + relX * component.getWidth(),
                component.getY() + relY * component.getHeight());
    }

    double getRelX() {
        return relX;
    }

    double getRelY() {
        return relY;
    }
}
