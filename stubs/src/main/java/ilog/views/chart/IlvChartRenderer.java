/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): draws the data sets of a data source in a chart; renderers may hold child renderers.
 */
package ilog.views.chart;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.data.IlvDefaultDataSource;
import ilog.views.chart.event.DataSetListener;
import ilog.views.chart.event.DataSourceListener;
import ilog.views.chart.graphic.IlvDataRenderingHint;

public abstract class IlvChartRenderer {

    private IlvChart chart;
    private IlvChartRenderer parent;
    private IlvDataSource dataSource;
    private int yAxisIdx;
    private boolean visible = true;
    private String name;
    private IlvDataRenderingHint renderingHint;
    private final Map<IlvDataSet, Map<Integer, IlvDataRenderingHint>> pointHints =
            new HashMap<IlvDataSet, Map<Integer, IlvDataRenderingHint>>();

    private final DataSetListener dataSetListener = new DataSetListener() {
        public void dataSetContentsChanged(IlvDataSet dataSet) {
            dataChanged();
        }
    };

    private final DataSourceListener dataSourceListener = new DataSourceListener() {
        public void dataSetsAdded(IlvDataSource source, int first, int last) {
            for (int i = first; i <= last; i++) {
                IlvDataSet dataSet = source.getDataSet(i);
                if (dataSet != null) {
                    dataSet.addDataSetListener(dataSetListener);
                }
            }
            IlvChartRenderer.this.dataSetsAdded(first, last);
            dataSetsChanged();
        }

        public void dataSetsRemoved(IlvDataSource source, int first, int last, IlvDataSet[] oldDataSets) {
            for (int i = first; i <= last; i++) {
                if (oldDataSets[i] != null) {
                    oldDataSets[i].removeDataSetListener(dataSetListener);
                    pointHints.remove(oldDataSets[i]);
                }
            }
            IlvChartRenderer.this.dataSetsRemoved(first, last, oldDataSets);
            dataSetsChanged();
        }
    };

    protected IlvChartRenderer() {
        setDataSource(new IlvDefaultDataSource());
    }

    public IlvDataSource getDataSource() {
        return dataSource;
    }

    /** Shows the data sets of <code>source</code>; the renderer is told of the sets dropped and taken. */
    public void setDataSource(IlvDataSource source) {
        if (source == dataSource) {
            return;
        }
        IlvDataSource old = dataSource;
        if (old != null) {
            old.removeDataSourceListener(dataSourceListener);
            IlvDataSet[] oldSets = old.getDataSets();
            if (oldSets != null && oldSets.length > 0) {
                dataSourceListener.dataSetsRemoved(old, 0, oldSets.length - 1, oldSets);
            }
        }
        dataSource = source;
        if (source != null) {
            source.addDataSourceListener(dataSourceListener);
            if (source.getDataSetCount() > 0) {
                dataSourceListener.dataSetsAdded(source, 0, source.getDataSetCount() - 1);
            }
        }
        dataChanged();
    }

    /** Called when data sets from <code>first</code> to <code>last</code> were added to the data source. */
    protected void dataSetsAdded(int first, int last) {
    }

    /** Called when data sets were removed; <code>oldDataSets</code> is the content before the removal. */
    protected void dataSetsRemoved(int first, int last, IlvDataSet[] oldDataSets) {
    }

    protected void dataChanged() {
        IlvChart c = getChart();
        if (c != null) {
            c.dataChanged();
        }
    }

    /** Data sets came or went: the chart's legend items and axis ranges follow. */
    private void dataSetsChanged() {
        IlvChart c = getChart();
        if (c != null) {
            c.rendererListChanged();
        }
    }

    public IlvChart getChart() {
        return parent != null ? parent.getChart() : chart;
    }

    void setChart(IlvChart chart) {
        this.chart = chart;
    }

    public IlvChartRenderer getParent() {
        return parent;
    }

    /** Sets the parent renderer; a null parent takes this renderer out of its former parent. */
    public void setParent(IlvChartRenderer newParent) {
        IlvChartRenderer old = this.parent;
        this.parent = newParent;
        if (old != null && newParent == null) {
            old.childRemoved(this);
        }
    }

    /** Called when a child renderer leaves this one. */
    protected void childRemoved(IlvChartRenderer child) {
    }

    public int getYAxisIdx() {
        return parent != null ? parent.getYAxisIdx() : yAxisIdx;
    }

    void setYAxisIdx(int idx) {
        this.yAxisIdx = idx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        dataChanged();
    }

    /** Visible and with at least one data set to draw. */
    public boolean isViewable() {
        if (!visible) {
            return false;
        }
        for (IlvDataSet dataSet : dataSource.getDataSets()) {
            if (dataSet != null) {
                return true;
            }
        }
        return false;
    }

    public int getChildCount() {
        return 0;
    }

    /** Styles given to the child renderers in turn (also to children made later); a leaf takes the first. */
    private IlvStyle[] styles;
    private ilog.views.chart.graphic.IlvDataAnnotation annotation;

    public void setStyles(IlvStyle[] styles) {
        this.styles = styles;
        if (styles == null || styles.length == 0) {
            return;
        }
        Iterator it = getChildIterator();
        for (int i = 0; it.hasNext(); i++) {
            ((IlvChartRenderer) it.next()).setStyles(new IlvStyle[] {styles[i % styles.length]});
        }
    }

    public IlvStyle[] getStyles() {
        return styles;
    }

    /** The annotation drawn at each data point this renderer draws; null draws none. */
    public void setAnnotation(ilog.views.chart.graphic.IlvDataAnnotation annotation) {
        this.annotation = annotation;
        Iterator it = getChildIterator();
        while (it.hasNext()) {
            ((IlvChartRenderer) it.next()).setAnnotation(annotation);
        }
        if (getChart() != null) {
            getChart().repaint();
        }
    }

    public ilog.views.chart.graphic.IlvDataAnnotation getAnnotation() {
        return annotation;
    }

    /** Draws the annotation, if any, at every point of this renderer's data sets. */
    protected void drawAnnotations(Graphics2D g) {
        if (annotation == null || getDataSource() == null) {
            return;
        }
        for (IlvDataSet dataSet : getDataSource().getDataSets()) {
            for (int i = 0; dataSet != null && i < dataSet.getDataCount(); i++) {
                IlvDisplayPoint dp = getDisplayPoint(dataSet, i);
                if (dp != null) {
                    annotation.draw(g, dp);
                }
            }
        }
    }

    public Iterator getChildIterator() {
        return Collections.emptyList().iterator();
    }

    public int getDataSetIndex(IlvDataSet dataSet) {
        return dataSource.getDataSetIndex(dataSet);
    }

    public void setRenderingHint(IlvDataRenderingHint hint) {
        this.renderingHint = hint;
        dataChanged();
    }

    public IlvDataRenderingHint getRenderingHint() {
        return renderingHint;
    }

    /** Sets the hint for one point; a null hint removes it. */
    public void setRenderingHint(IlvDataSet dataSet, int index, IlvDataRenderingHint hint) {
        Map<Integer, IlvDataRenderingHint> hints = pointHints.get(dataSet);
        if (hint == null) {
            if (hints != null) {
                hints.remove(index);
            }
        } else {
            if (hints == null) {
                hints = new HashMap<Integer, IlvDataRenderingHint>();
                pointHints.put(dataSet, hints);
            }
            hints.put(index, hint);
        }
        dataChanged();
    }

    /** The hint of one point, else the renderer's hint, else the parent's. */
    public IlvDataRenderingHint getRenderingHint(IlvDataSet dataSet, int index) {
        Map<Integer, IlvDataRenderingHint> hints = pointHints.get(dataSet);
        if (hints != null && hints.get(index) != null) {
            return hints.get(index);
        }
        if (renderingHint != null) {
            return renderingHint;
        }
        return parent != null ? parent.getRenderingHint(dataSet, index) : null;
    }

    /** The style for one point: the default style passed through the point's rendering hint. */
    protected IlvStyle getStyle(IlvDataSet dataSet, int index, IlvStyle defaultStyle) {
        IlvDataRenderingHint hint = getRenderingHint(dataSet, index);
        if (hint == null) {
            return defaultStyle;
        }
        IlvStyle style = hint.getStyle(getDisplayPoint(dataSet, index), defaultStyle);
        return style != null ? style : defaultStyle;
    }

    /** The style shown in the legend for this renderer. */
    public IlvStyle getLegendStyle() {
        return null;
    }

    /** Legend text: the renderer's name, else the name of its first data set. */
    public String getLegendText(IlvLegendItem item) {
        if (name != null) {
            return name;
        }
        IlvDataSet first = dataSource.getDataSet(0);
        return first != null ? first.getName() : null;
    }

    /** The legend items for this renderer: one item while it is viewable. */
    public IlvLegendItem[] createLegendItems() {
        return isViewable() ? new IlvLegendItem[] {new IlvRendererLegendItem(this)} : new IlvLegendItem[0];
    }

    /** The x range of the data shown. */
    public IlvDataInterval getXRange() {
        IlvDataInterval range = new IlvDataInterval();
        for (IlvDataSet dataSet : dataSource.getDataSets()) {
            if (dataSet != null) {
                for (int i = 0; i < dataSet.getDataCount(); i++) {
                    range.add(dataSet.getXData(i));
                }
            }
        }
        return range;
    }

    /**
     * The y range of the points whose x lies in <code>xRange</code> (all points for a null range), put
     * in <code>result</code> when one is given.
     */
    public IlvDataInterval getYRange(IlvDataInterval xRange, IlvDataInterval result) {
        IlvDataInterval range = (result != null) ? result : new IlvDataInterval();
        range.set(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        if (!isViewable()) {
            return range;
        }
        for (IlvDataSet dataSet : dataSource.getDataSets()) {
            if (dataSet != null) {
                for (int i = 0; i < dataSet.getDataCount(); i++) {
                    if (xRange == null || xRange.isInside(dataSet.getXData(i))) {
                        range.add(dataSet.getYData(i));
                    }
                }
            }
        }
        return range;
    }

    /** The point at <code>index</code> of <code>dataSet</code> with its position in the chart area. */
    public IlvDisplayPoint getDisplayPoint(IlvDataSet dataSet, int index) {
        Point p = toDisplay(dataSet.getXData(index), dataSet.getYData(index));
        return new IlvDisplayPoint(this, dataSet, index, p.x, p.y);
    }

    protected Point toDisplay(double x, double y) {
        IlvChart c = getChart();
        if (c == null) {
            return new Point(0, 0);
        }
        return c.getChartArea().toDisplay(x, y, getYAxisIdx());
    }

    /** The nearest point within the picker's distance, or null. */
    public IlvDisplayPoint pickData(IlvChartDataPicker picker) {
        IlvDisplayPoint best = null;
        double bestDistance = picker.getPickDistance();
        if (!isViewable() || getChart() == null) {
            return null;
        }
        for (IlvDataSet dataSet : dataSource.getDataSets()) {
            if (dataSet == null) {
                continue;
            }
            for (int i = 0; i < dataSet.getDataCount(); i++) {
                IlvDisplayPoint dp = getDisplayPoint(dataSet, i);
                double distance = picker.computeDistance(picker.getPickX(), picker.getPickY(), dp.getXCoord(),
                        dp.getYCoord());
                if (distance <= bestDistance || (pickInside(dp, picker.getPickX(), picker.getPickY()))) {
                    bestDistance = Math.min(bestDistance, distance);
                    best = dp;
                }
            }
        }
        return best;
    }

    /** Whether the screen point lies on the drawn item of <code>dp</code> (a bar, for example). */
    protected boolean pickInside(IlvDisplayPoint dp, int x, int y) {
        return false;
    }

    protected List<IlvChartRenderer> getChildList() {
        return Collections.emptyList();
    }

    /** Draws the data in the chart area. */
    public abstract void draw(Graphics2D g);
}
