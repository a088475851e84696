/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): draws the points of its data sets as bars from zero (used for the bar rendering type).
 */
package ilog.views.chart.renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvStyle;
import ilog.views.chart.data.IlvDataSet;

public class IlvBarChartRenderer extends IlvChartRenderer {

    private IlvStyle style = new IlvStyle(Color.darkGray, new Color(0x4f81bd));
    private double widthPercent = 70;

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

    public IlvStyle getLegendStyle() {
        return style;
    }

    /** The bar of one point, in screen coordinates. */
    protected Rectangle getBar(IlvDataSet dataSet, int index) {
        IlvChart chart = getChart();
        double x = dataSet.getXData(index);
        double half = widthPercent / 200.0;
        Point a = toDisplay(x - half, 0);
        Point b = toDisplay(x + half, dataSet.getYData(index));
        Rectangle bar = new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
        if (chart != null && !chart.isProjectorReversed() && bar.width == 0) {
            bar.width = 1;
        }
        return bar;
    }

    protected boolean pickInside(IlvDisplayPoint dp, int x, int y) {
        return getBar(dp.getDataSet(), dp.getIndex()).contains(x, y);
    }

    public void draw(Graphics2D g) {
        for (IlvDataSet dataSet : getDataSource().getDataSets()) {
            if (dataSet == null) {
                continue;
            }
            for (int i = 0; i < dataSet.getDataCount(); i++) {
                IlvStyle pointStyle = getStyle(dataSet, i, style);
                if (pointStyle != null && !Double.isNaN(dataSet.getYData(i))) {
                    pointStyle.renderShape(g, getBar(dataSet, i));
                }
            }
        }
        drawAnnotations(g);
    }
}
