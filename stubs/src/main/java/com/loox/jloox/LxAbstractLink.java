/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a link between the handles of two components, drawn along a path of points; the first and
 * last points follow the handles.
 */
package com.loox.jloox;

import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public abstract class LxAbstractLink extends LxComponent implements LxElement, LxPathElement {

    /** Arrow bits: 1 or 2 put a head at the start, 4 or 8 at the end. */
    static final int ARROW_START_MASK = 0x03;
    static final int ARROW_END_MASK = 0x0C;

    private LxHandle handle1;
    private LxHandle handle2;
    private final List<Point2D> points = new ArrayList<Point2D>();
    private short linkType;
    private int lineCap = BasicStroke.CAP_BUTT;
    private int lineJoin = BasicStroke.JOIN_MITER;
    private int lineArrow;
    private boolean closed;

    protected LxAbstractLink(LxHandle handle1, LxHandle handle2) {
        setHandles(handle1, handle2);
    }

    public LxHandle getHandle1() {
        return handle1;
    }

    public LxHandle getHandle2() {
        return handle2;
    }

    /** Attaches the link to two handles; the intermediate points of the path are kept. */
    public void setHandles(LxHandle h1, LxHandle h2) {
        this.handle1 = h1;
        this.handle2 = h2;
        if (points.size() < 2) {
            points.clear();
            points.add(new Point2D.Double());
            points.add(new Point2D.Double());
        }
        pathUpdated();
    }

    private void updateEnds() {
        if (handle1 != null) {
            points.set(0, handle1.getLocation());
        }
        if (handle2 != null) {
            points.set(points.size() - 1, handle2.getLocation());
        }
    }

    /** Recomputes the ends of the path and the bounds after a change of the path or of the handles. */
    public void pathUpdated() {
        updateEnds();
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Point2D p : points) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        super.setLocation(minX, minY);
        super.setSize(maxX - minX, maxY - minY);
        fireComponentEvent(2);
    }

    public double[] getPath() {
        updateEnds();
        double[] path = new double[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            path[2 * i] = points.get(i).getX();
            path[2 * i + 1] = points.get(i).getY();
        }
        return path;
    }

    /** Sets the path points (x0, y0, x1, y1, ...); the ends still follow the handles. */
    public void setPath(double[] path) {
        if (path == null || path.length < 4) {
            return;
        }
        points.clear();
        for (int i = 0; i + 1 < path.length; i += 2) {
            points.add(new Point2D.Double(path[i], path[i + 1]));
        }
        pathUpdated();
    }

    public int getPathPointCount() {
        return points.size();
    }

    public Point2D getPathPoint(int index) {
        updateEnds();
        return (Point2D) points.get(index).clone();
    }

    /** Moves the path point at <code>index</code>. */
    public void replacePath(double x, double y, int index) {
        if (index > 0 && index < points.size() - 1) {
            points.set(index, new Point2D.Double(x, y));
        }
    }

    /** Inserts a path point before the point at <code>index</code>. */
    public void insertPath(double x, double y, int index) {
        if (index > 0 && index < points.size()) {
            points.add(index, new Point2D.Double(x, y));
        }
    }

    /** Moving a link moves its intermediate points. */
    public void setLocation(double x, double y) {
        double dx = x - getX();
        double dy = y - getY();
        for (int i = 1; i < points.size() - 1; i++) {
            Point2D p = points.get(i);
            points.set(i, new Point2D.Double(p.getX() + dx, p.getY() + dy));
        }
        pathUpdated();
    }

    public short getLinkType() {
        return linkType;
    }

    /** 0: straight segments; 1: orthogonal (right-angled) segments. */
    public void setLinkType(short type) {
        this.linkType = type;
        visualChanged();
    }

    public int getLineCap() {
        return lineCap;
    }

    public void setLineCap(int cap) {
        this.lineCap = cap;
        visualChanged();
    }

    public int getLineJoin() {
        return lineJoin;
    }

    public void setLineJoin(int join) {
        this.lineJoin = join;
        visualChanged();
    }

    public int getLineArrow() {
        return lineArrow;
    }

    public void setLineArrow(int arrow) {
        this.lineArrow = arrow;
        visualChanged();
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
        visualChanged();
    }

    /** The drawn path: straight, or with right-angled steps for the orthogonal link type. */
    protected Path2D getDrawnPath() {
        double[] path = getPath();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(path[0], path[1]);
        for (int i = 2; i + 1 < path.length; i += 2) {
            if (linkType == 1) {
                gp.lineTo(path[i - 2], path[i + 1]);
            }
            gp.lineTo(path[i], path[i + 1]);
        }
        if (closed) {
            gp.closePath();
        }
        return gp;
    }

    public void paint(Graphics2D g) {
        Composite old = g.getComposite();
        g.setComposite(createComposite(g));
        g.setColor(getLineColor());
        float[] dashes = getLineDashes();
        g.setStroke(new BasicStroke(getLineThickness(), lineCap, lineJoin, 10f,
                (dashes != null && dashes.length > 0) ? dashes : null, 0f));
        g.draw(getDrawnPath());
        drawArrows(g, getPath(), lineArrow, getLineThickness());
        g.setComposite(old);
    }

    /** Draws arrow heads at the ends of a path, as the arrow bits ask. */
    static void drawArrows(Graphics2D g, double[] path, int arrow, float thickness) {
        int n = path.length / 2;
        if (n < 2 || arrow == 0) {
            return;
        }
        double size = 6 + 2 * thickness;
        if ((arrow & ARROW_END_MASK) != 0) {
            drawHead(g, path[2 * n - 4], path[2 * n - 3], path[2 * n - 2], path[2 * n - 1], size);
        }
        if ((arrow & ARROW_START_MASK) != 0) {
            drawHead(g, path[2], path[3], path[0], path[1], size);
        }
    }

    private static void drawHead(Graphics2D g, double fromX, double fromY, double tipX, double tipY, double size) {
        double angle = Math.atan2(tipY - fromY, tipX - fromX);
        GeneralPath head = new GeneralPath();
        head.moveTo(tipX, tipY);
        head.lineTo(tipX - size * Math.cos(angle - Math.PI / 7), tipY - size * Math.sin(angle - Math.PI / 7));
        head.lineTo(tipX - size * Math.cos(angle + Math.PI / 7), tipY - size * Math.sin(angle + Math.PI / 7));
        head.closePath();
        g.fill(head);
    }
}
