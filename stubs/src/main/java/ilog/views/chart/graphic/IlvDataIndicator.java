/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a line across the plot marking one value of an axis.
 */
package ilog.views.chart.graphic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvChartDecoration;
import ilog.views.chart.IlvStyle;

public class IlvDataIndicator extends IlvChartDecoration {

    /** Marks a value of the x axis. */
    public static final int X_VALUE = 0;
    /** Marks a value of a y axis. */
    public static final int Y_VALUE = 1;

    private final int axisIndex;
    private double value;
    private String text;
    private IlvStyle style = new IlvStyle(1f, Color.red);

    /**
     * @param axisIndex -1 for the x axis, else the index of a y axis
     * @param value the value marked
     * @param text the label drawn at the line, or null
     */
    public IlvDataIndicator(int axisIndex, double value, String text) {
        this.axisIndex = axisIndex;
        this.value = value;
        this.text = text;
    }

    public int getType() {
        return axisIndex < 0 ? X_VALUE : Y_VALUE;
    }

    public int getAxisIndex() {
        return axisIndex;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
        repaint();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public IlvStyle getStyle() {
        return style;
    }

    public void setStyle(IlvStyle style) {
        this.style = style;
        repaint();
    }

    public void draw(Graphics2D g) {
        IlvChart chart = getChart();
        if (chart == null || style == null) {
            return;
        }
        Rectangle plot = chart.getChartArea().getPlotRect();
        boolean verticalLine = (getType() == X_VALUE) != chart.isProjectorReversed();
        Point p = (getType() == X_VALUE) ? chart.getChartArea().toDisplay(value, 0, 0)
                : chart.getChartArea().toDisplay(chart.getXAxis().getVisibleMin(), value, axisIndex);
        Line2D line = verticalLine ? new Line2D.Double(p.x, plot.y, p.x, plot.y + plot.height)
                : new Line2D.Double(plot.x, p.y, plot.x + plot.width, p.y);
        if (!line.getBounds2D().intersects(new Rectangle(plot.x - 1, plot.y - 1, plot.width + 2, plot.height + 2))) {
            return;
        }
        style.draw(g, line);
        if (text != null) {
            g.setColor(style.getStrokeColor() != null ? style.getStrokeColor() : Color.black);
            g.drawString(text, (int) line.getX1() + 2, (int) line.getY1() - 2);
        }
    }
}
