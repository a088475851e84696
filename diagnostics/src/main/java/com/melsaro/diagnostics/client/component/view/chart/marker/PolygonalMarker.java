package com.melsaro.diagnostics.client.component.view.chart.marker;

import ilog.views.chart.IlvStyle;
import ilog.views.chart.graphic.IlvMarker;

import java.awt.Graphics;

/**
 * This class provides an easy way create a PolygonalMarker (Cross, Square, Triangle, etc) for a Metric.
 * <p/>
 * Simply implement a method which determine location and size for a polygonal figure, similar to k-3 school work
 * creating polygon points from a set of cartesian coords (Place points at 0, R, 2R, 3R, etc.)
 *
 */
abstract class PolygonalMarker implements IlvMarker {

    /**
     * provide a set of x-coordinates for the polygon in cartesian coordinates.
     *
     * @param x location of center point
     * @param y location of center point
     * @param unitSize unit sized derived by clients or parents
     * @return int[] the number of elements in the array must have the same number of elements as
     * {@link PolygonalMarker#getYCoordinates}
     */
    protected abstract int[] getXCoordinates(int x, int y, int unitSize);

    /**
     * provide a set of y-coordinates for the polygon in cartesian coordinates.
     *
     * @param x location of center point
     * @param y location of center point
     * @param unitSize unit sized derived by clients or parents
     * @return int[] the number of elements in the array must have the same number of elements as
     * {@link PolygonalMarker#getXCoordinates}
     */
    protected abstract int[] getYCoordinates(int x, int y, int unitSize);

    /**
     * Get the number of points in the marker
     *
     * @return int
     */
    protected abstract int getCount();

    /**
     * getCount must not exceed the length of either returned array; subclasses can reuse one array
     * per instance, so results are only valid until the next call.
     */
    public void draw(Graphics g, int x, int y, int unitSize, IlvStyle style) {
        final int[] xCoords = getXCoordinates(x, y, unitSize);
        final int[] yCoords = getYCoordinates(x, y, unitSize);
        final int count = getCount();
        // drawPolyline does not close the shape itself, so subclasses repeat the first point as
        // the last.
        style.drawPolyline(g, xCoords, yCoords, count);
        style.fillPolygon(g, xCoords, yCoords, count);
    }

}
