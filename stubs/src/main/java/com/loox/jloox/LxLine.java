/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a straight line.
 */
package com.loox.jloox;

import java.awt.geom.Point2D;

public class LxLine extends LxAbstractLine {

    public LxLine() {
        this(new Point2D.Double(), new Point2D.Double(10, 10));
    }

    public LxLine(Point2D p1, Point2D p2) {
        super(p1, p2);
    }
}
