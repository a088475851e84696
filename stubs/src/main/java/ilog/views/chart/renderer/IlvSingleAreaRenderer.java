/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): draws one data set as the area between its line and the zero line.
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
        Point start = toDisplay(dataSet.getXData(0), 0);
        area.addPoint(points[0].x, start.y);
        for (Point p : points) {
            area.addPoint(p.x, p.y);
        }
        area.addPoint(points[points.length - 1].x, start.y);
        style.renderShape(g, area);
    }
}
