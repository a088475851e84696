/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a component drawn along a path of points.
 */
package com.loox.jloox;

public interface LxPathElement {

    LxAbstractGraph getGraph();

    /** The points of the path as x0, y0, x1, y1, ... */
    double[] getPath();
}
