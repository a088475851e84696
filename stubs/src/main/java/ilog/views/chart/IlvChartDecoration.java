/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): something drawn in the plot area besides the renderers (indicators, bands).
 */
package ilog.views.chart;

import java.awt.Graphics2D;

public abstract class IlvChartDecoration {

    private IlvChart chart;
    private int drawOrder;
    private boolean visible = true;

    public IlvChart getChart() {
        return chart;
    }

    /** Called by the chart when the decoration is added (chart) or removed (null). */
    public void setChart(IlvChart chart) {
        this.chart = chart;
    }

    public int getDrawOrder() {
        return drawOrder;
    }

    /** Decorations with a draw order above zero are drawn over the renderers. */
    public void setDrawOrder(int drawOrder) {
        this.drawOrder = drawOrder;
        repaint();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        repaint();
    }

    protected void repaint() {
        if (chart != null) {
            chart.getChartArea().repaint();
        }
    }

    public abstract void draw(Graphics2D g);
}
