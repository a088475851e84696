/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a rectangle, square or rounded, with an optional shadow.
 */
package com.loox.jloox;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public abstract class LxAbstractRectangle extends LxComponent implements LxElement {

    private boolean rounded;
    private double shadowThickness;

    public boolean isRounded() {
        return rounded;
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
        visualChanged();
    }

    public double getShadowThickness() {
        return shadowThickness;
    }

    public void setShadowThickness(double thickness) {
        this.shadowThickness = thickness;
        visualChanged();
    }

    protected Shape getOutline(double dx, double dy) {
        if (rounded) {
            double arc = Math.min(getWidth(), getHeight()) / 3;
            return new RoundRectangle2D.Double(getX() + dx, getY() + dy, getWidth(), getHeight(), arc, arc);
        }
        return new Rectangle2D.Double(getX() + dx, getY() + dy, getWidth(), getHeight());
    }

    public void paint(Graphics2D g) {
        Composite old = g.getComposite();
        g.setComposite(createComposite(g));
        if (shadowThickness > 0) {
            g.setColor(new Color(0, 0, 0, 60));
            g.fill(getOutline(shadowThickness, shadowThickness));
        }
        Shape outline = getOutline(0, 0);
        if (isOpaque() && getPaint() != null) {
            g.setPaint(getPaint());
            g.fill(outline);
        }
        if (getLineColor() != null && getLineThickness() > 0) {
            g.setColor(getLineColor());
            g.setStroke(createStroke());
            g.draw(outline);
        }
        g.setComposite(old);
    }
}
