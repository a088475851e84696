/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a link between two handles.
 */
package com.loox.jloox;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class LxLink extends LxAbstractLink {

    private boolean startOnBorder;

    public LxLink(LxHandle handle1, LxHandle handle2) {
        super(handle1, handle2);
    }

    public boolean isStartOnBorder() {
        return startOnBorder;
    }

    /** When set, the link starts and ends on the borders of its components rather than at their handles. */
    public void setStartOnBorder(boolean onBorder) {
        this.startOnBorder = onBorder;
        pathUpdated();
    }

    public double[] getPath() {
        double[] path = super.getPath();
        if (startOnBorder && path.length >= 4 && getHandle1() != null && getHandle2() != null) {
            int n = path.length;
            Point2D a = clip(getHandle1().getComponent().getBounds2D(), path[0], path[1], path[2], path[3]);
            Point2D b = clip(getHandle2().getComponent().getBounds2D(), path[n - 2], path[n - 1], path[n - 4], path[n - 3]);
            path[0] = a.getX();
            path[1] = a.getY();
            path[n - 2] = b.getX();
            path[n - 1] = b.getY();
        }
        return path;
    }

    /** Where the segment from (x, y) inside <code>r</code> towards (tx, ty) leaves <code>r</code>. */
    private static Point2D clip(Rectangle2D r, double x, double y, double tx, double ty) {
        double dx = tx - x;
        double dy = ty - y;
        double t = 1;
        if (dx > 0) {
            t = Math.min(t, (r.getMaxX() - x) / dx);
        } else if (dx < 0) {
            t = Math.min(t, (r.getMinX() - x) / dx);
        }
        if (dy > 0) {
            t = Math.min(t, (r.getMaxY() - y) / dy);
        } else if (dy < 0) {
            t = Math.min(t, (r.getMinY() - y) / dy);
        }
        t = Math.max(0, t);
        return new Point2D.Double(x + t * dx, y + t * dy);
    }
}
