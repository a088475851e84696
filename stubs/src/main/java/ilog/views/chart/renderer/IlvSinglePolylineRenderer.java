/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): draws one data set as a line through its points, with optional markers.
 */
package ilog.views.chart.renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.IlvDataInterval;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvStyle;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.graphic.IlvMarker;

public class IlvSinglePolylineRenderer extends IlvChartRenderer {

    private static final Color[] PALETTE = {
        new Color(0x1f77b4), new Color(0xff7f0e), new Color(0x2ca02c), new Color(0xd62728),
        new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f)
    };
    private static int nextColor;

    private IlvStyle style;
    private IlvMarker marker;
    private IlvStyle markerStyle;
    private int markerSize = 3;

    public IlvSinglePolylineRenderer() {
        Color color;
        synchronized (IlvSinglePolylineRenderer.class) {
            color = PALETTE[nextColor++ % PALETTE.length];
        }
        style = new IlvStyle(1.5f, color);
    }

    public IlvStyle getStyle() {
        return style;
    }

    public void setStyles(IlvStyle[] styles) {
        super.setStyles(styles);
        if (styles != null && styles.length > 0) {
            setStyle(styles[0]);
        }
    }

    public void setStyle(IlvStyle style) {
        this.style = style;
        dataChanged();
    }

    public IlvMarker getMarker() {
        return marker;
    }

    public void setMarker(IlvMarker marker) {
        this.marker = marker;
        dataChanged();
    }

    public IlvStyle getMarkerStyle() {
        return markerStyle;
    }

    public void setMarkerStyle(IlvStyle markerStyle) {
        this.markerStyle = markerStyle;
        dataChanged();
    }

    public int getMarkerSize() {
        return markerSize;
    }

    public void setMarkerSize(int markerSize) {
        this.markerSize = markerSize;
        dataChanged();
    }

    public IlvStyle getLegendStyle() {
        return style;
    }

    /** The value the points stand on at <code>x</code>: the data sets below when the parent stacks them, else 0. */
    double stackBase(double x) {
        return getParent() instanceof IlvPolylineChartRenderer ? ((IlvPolylineChartRenderer) getParent()).stackBase(this, x) : 0;
    }

    /** The screen points of a data set, in data order. */
    protected Point[] project(IlvDataSet dataSet) {
        Point[] points = new Point[dataSet.getDataCount()];
        for (int i = 0; i < points.length; i++) {
            double x = dataSet.getXData(i);
            points[i] = toDisplay(x, dataSet.getYData(i) + stackBase(x));
        }
        return points;
    }

    public IlvDisplayPoint getDisplayPoint(IlvDataSet dataSet, int index) {
        double x = dataSet.getXData(index);
        Point p = toDisplay(x, dataSet.getYData(index) + stackBase(x));
        return new IlvDisplayPoint(this, dataSet, index, p.x, p.y);
    }

    /** The range of the values as drawn: stacked on the data sets below when the parent stacks them. */
    public IlvDataInterval getYRange(IlvDataInterval xRange, IlvDataInterval result) {
        IlvDataInterval range = super.getYRange(xRange, result);
        for (IlvDataSet dataSet : isViewable() ? getDataSource().getDataSets() : new IlvDataSet[0]) {
            for (int i = 0; dataSet != null && i < dataSet.getDataCount(); i++) {
                double x = dataSet.getXData(i);
                if (xRange == null || xRange.isInside(x)) {
                    range.add(dataSet.getYData(i) + stackBase(x));
                }
            }
        }
        return range;
    }

    public void draw(Graphics2D g) {
        for (IlvDataSet dataSet : getDataSource().getDataSets()) {
            if (dataSet == null || dataSet.getDataCount() == 0) {
                continue;
            }
            Point[] points = project(dataSet);
            drawDataSet(g, dataSet, points);
            drawMarkers(g, dataSet, points);
        }
        drawAnnotations(g);
    }

    protected void drawDataSet(Graphics2D g, IlvDataSet dataSet, Point[] points) {
        int[] xs = new int[points.length];
        int[] ys = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            xs[i] = points[i].x;
            ys[i] = points[i].y;
        }
        if (style != null) {
            style.drawPolyline(g, xs, ys, points.length);
        }
    }

    protected void drawMarkers(Graphics2D g, IlvDataSet dataSet, Point[] points) {
        for (int i = 0; i < points.length; i++) {
            IlvStyle base = markerStyle != null ? markerStyle : style;
            IlvStyle pointStyle = getStyle(dataSet, i, base);
            if (marker != null && pointStyle != null) {
                marker.draw(g, points[i].x, points[i].y, markerSize, pointStyle);
            }
        }
    }
}
