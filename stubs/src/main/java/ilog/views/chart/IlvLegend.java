/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a panel of legend items; it can fill itself from the renderers of its chart.
 */
package ilog.views.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class IlvLegend extends javax.swing.JComponent {

    private IlvChart chart;
    private boolean antiAliasing;
    private boolean movable = true;

    public IlvLegend() {
        setLayout(new IlvLegendLayout());
        setOpaque(false);
    }

    public IlvChart getChart() {
        return chart;
    }

    /** Called by the chart when it takes or drops this legend. */
    void setChart(IlvChart newChart) {
        IlvChart oldChart = this.chart;
        if (oldChart != newChart) {
            this.chart = newChart;
            chartConnected(oldChart, newChart);
        }
    }

    /**
     * Called when the legend is connected to another chart. This implementation fills the legend from
     * the renderers of <code>newChart</code>; with a null chart it only clears the items it made.
     */
    protected void chartConnected(IlvChart oldChart, IlvChart newChart) {
        for (java.awt.Component c : getComponents()) {
            if (c instanceof IlvRendererLegendItem) {
                remove(c);
            }
        }
        if (newChart != null) {
            for (IlvChartRenderer renderer : newChart.getRenderers()) {
                IlvLegendItem[] items = renderer.createLegendItems();
                if (items != null) {
                    for (IlvLegendItem item : items) {
                        addLegendItem(item);
                    }
                }
            }
        }
        revalidate();
        repaint();
    }

    public void addLegendItem(IlvLegendItem item) {
        add(item);
        revalidate();
        repaint();
    }

    public void removeLegendItem(IlvLegendItem item) {
        remove(item);
        revalidate();
        repaint();
    }

    public IlvLegendItem[] getLegendItems() {
        java.util.List<IlvLegendItem> items = new java.util.ArrayList<IlvLegendItem>();
        for (java.awt.Component c : getComponents()) {
            if (c instanceof IlvLegendItem) {
                items.add((IlvLegendItem) c);
            }
        }
        return items.toArray(new IlvLegendItem[items.size()]);
    }

    public boolean isAntiAliasing() {
        return antiAliasing;
    }

    public void setAntiAliasing(boolean antiAliasing) {
        this.antiAliasing = antiAliasing;
        repaint();
    }

    private boolean floating;
    private boolean followChartResize;
    private java.awt.Dimension symbolSize;

    /** Whether the legend is placed over the chart rather than beside its plot area. */
    public boolean isFloating() {
        return floating;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    /** Whether a floating legend keeps its relative place when the chart is resized. */
    public boolean isFollowChartResize() {
        return followChartResize;
    }

    public void setFollowChartResize(boolean followChartResize) {
        this.followChartResize = followChartResize;
    }

    /** The size of the items' symbols; null keeps the items' default. */
    public java.awt.Dimension getSymbolSize() {
        return symbolSize;
    }

    public void setSymbolSize(java.awt.Dimension symbolSize) {
        this.symbolSize = symbolSize;
        revalidate();
        repaint();
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    /** Paints the legend into <code>image</code> (a new one of the legend's size when null). */
    public BufferedImage toImage(BufferedImage image, boolean fillBackground) {
        return IlvChart.paintToImage(this, image, fillBackground);
    }
}
