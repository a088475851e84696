/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a straight line between two points, with optional arrow heads.
 */
package com.loox.jloox;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public abstract class LxAbstractLine extends LxComponent implements LxElement, LxPathElement {

    private Point2D point1 = new Point2D.Double();
    private Point2D point2 = new Point2D.Double();
    private int lineArrow;

    protected LxAbstractLine(Point2D p1, Point2D p2) {
        setPoint1(p1.getX(), p1.getY());
        setPoint2(p2.getX(), p2.getY());
    }

    public Point2D getPoint1() {
        return (Point2D) point1.clone();
    }

    public Point2D getPoint2() {
        return (Point2D) point2.clone();
    }

    public void setPoint1(double x, double y) {
        point1 = new Point2D.Double(x, y);
        updateBounds();
    }

    public void setPoint2(double x, double y) {
        point2 = new Point2D.Double(x, y);
        updateBounds();
    }

    private void updateBounds() {
        double minX = Math.min(point1.getX(), point2.getX());
        double minY = Math.min(point1.getY(), point2.getY());
        super.setLocation(minX, minY);
        super.setSize(Math.abs(point2.getX() - point1.getX()), Math.abs(point2.getY() - point1.getY()));
    }

    /** Moving a line moves both its points. */
    public void setLocation(double x, double y) {
        double dx = x - getX();
        double dy = y - getY();
        point1 = new Point2D.Double(point1.getX() + dx, point1.getY() + dy);
        point2 = new Point2D.Double(point2.getX() + dx, point2.getY() + dy);
        super.setLocation(x, y);
    }

    public int getLineArrow() {
        return lineArrow;
    }

    public void setLineArrow(int arrow) {
        this.lineArrow = arrow;
        visualChanged();
    }

    public double[] getPath() {
        return new double[] {point1.getX(), point1.getY(), point2.getX(), point2.getY()};
    }

    public void paint(Graphics2D g) {
        Composite old = g.getComposite();
        g.setComposite(createComposite(g));
        g.setColor(getLineColor());
        g.setStroke(createStroke());
        g.draw(new Line2D.Double(point1, point2));
        LxAbstractLink.drawArrows(g, getPath(), lineArrow, getLineThickness());
        g.setComposite(old);
    }
}
