/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): draws one data set as the area between its line and the zero line (or, stacked, the data sets below).
 */
package ilog.views.chart.renderer;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;

import ilog.views.chart.IlvStyle;
import ilog.views.chart.data.IlvDataSet;

public class IlvSingleAreaRenderer extends IlvSinglePolylineRenderer {

    protected void drawDataSet(Graphics2D g, IlvDataSet dataSet, Point[] points) {
        IlvStyle style = getStyle();
        if (style == null) {
            return;
        }
        Polygon area = new Polygon();
        for (Point p : points) {
            area.addPoint(p.x, p.y);
        }
        // back along the line the area stands on: the zero line, or the data sets below when stacked
        for (int i = points.length - 1; i >= 0; i--) {
            Point base = toDisplay(dataSet.getXData(i), stackBase(dataSet.getXData(i)));
            area.addPoint(base.x, base.y);
        }
        style.renderShape(g, area);
    }
}
