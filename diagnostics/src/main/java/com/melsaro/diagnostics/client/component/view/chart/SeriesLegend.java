package com.melsaro.diagnostics.client.component.view.chart;

import com.melsaro.diagnostics.client.component.properties.FilterList;
import com.melsaro.diagnostics.client.component.view.chart.data.DataSet;
import com.melsaro.diagnostics.client.component.view.chart.data.TrendDataSet;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.io.INodeData;

import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.data.IlvDataSource;

import java.awt.Font;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A <code>IlvLegend</code> implementation which manages
 * <code>SeriesLegendItem</code>s.
 * <code>SeriesLegendItem</code>s will be added for all leaf renders on the
 * given chart whose first data set is a trend data set
 */
public class SeriesLegend extends AbstractLegend {
    
    /**
     * Handles mouse events on the legend items
     */
    private final MouseListener mouseListener;
    
    /**
     * The list used in tooltip generation, chosen by the user
     */
    private final FilterList excludedList;

    /**
     * Builds a SeriesLegend
     * 
     * @param chart The chart who owns this legend
     * @param font The font to use for the legend items
     * @param excludedList The list to use for tooltip generation
     * @param mouseListener The mouse listener to use
     */
    public SeriesLegend(DiagnosticsChart chart, Font font, FilterList excludedList, MouseListener mouseListener) {
        super(chart, font);
        this.mouseListener = mouseListener;
        this.excludedList = excludedList;
        addMouseListener(mouseListener);
    }
    
    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.client.component.view.chart.AbstractLegend#rebuildLegendItems()
     */
    protected int rebuildLegendItems() {
        
        // A TreeMap sorts the items by Series order. A second renderer for an equal series
        // replaces the first, so each series appears once.
        Map<Series, IlvChartRenderer> seriesMap =
            new TreeMap<Series, IlvChartRenderer>();
        Iterator<IlvChartRenderer> iterator = chart.getRendererIterator();
        while(iterator.hasNext()) {
            discoverChildRenderers(iterator.next(), seriesMap);
        }
        
        // Discovery is finished before clearing, so the old items stay until the new set is ready.
        clear();
        for(Series series:seriesMap.keySet()) {
            addLegendItem(new SeriesLegendItem(seriesMap.get(series), series, excludedList, mouseListener));
        }
        
        return seriesMap.size();
    }
    
    /**
     * Recursively gathers leaf <code>IlvChartRenderer</code>s whose data
     * source's first data set is a trend data set, keyed by the series of
     * that trend.
     * 
     * @param rootRenderer The renderer to search from
     * @param result The map receiving the discovered renderers
     */
    private void discoverChildRenderers(IlvChartRenderer rootRenderer, Map<Series, IlvChartRenderer> result) {
        // Null inputs end the recursion silently.
        if(null == rootRenderer || null == result) { return; }
        
        // Only leaf renderers become items; composite renderers are only walked through.
        if(rootRenderer.getChildCount() > 0) {
            Iterator iterator = rootRenderer.getChildIterator();
            while(iterator.hasNext()) {
                discoverChildRenderers((IlvChartRenderer) iterator.next(), result);
            }
        } else {
            // Only the first data set is checked; other data sets of the same renderer are
            // ignored.
            if (null != rootRenderer.getDataSource() &&
                    null != rootRenderer.getDataSource().getDataSet(0))
            {
                IlvDataSource dsource = rootRenderer.getDataSource();
                // This cast assumes every data set at index 0 is this package's DataSet; any other
                // type throws ClassCastException before the trend check.
                DataSet ds = (DataSet) dsource.getDataSet(0);
                if(ds instanceof TrendDataSet) {
                    Series series = new Series(((TrendDataSet) ds).getTrend());
                    result.put(series, rootRenderer);
                }
            }
        }
    }
    
    /**
     * Disposes resources used by this item and invokes <code>dispose()</code>
     * on the superclass
     * 
     * @see com.melsaro.diagnostics.client.component.view.chart.AbstractLegend#dispose()
     */
    public void dispose() {
        removeMouseListener(mouseListener);
        super.dispose();
    }

    /**
     * Models a series on the chart; used to sort series by hierarchy
     */
    public class Series implements Comparable {
        
        /**
         * The metric being represented
         */
        private final Metric metric;
        
        /**
         * The key for the entity
         */
        private final EntityKey key;

        /**
         * Builds a Series from a Trend; required for sorting through an
         * attached set
         * 
         * @param trend The trend to represent
         */
        public Series(Trend trend) {
            // Both fields must be non-null, because equals and compareTo dereference them without
            // checking.
            this.metric = trend.getMetric();
            if(null == metric) {
                throw new IllegalStateException("Trend has null metric: " + trend);
            }
            this.key = trend.getUniqueKey();
            if(null == key) {
                throw new IllegalStateException("Trend has null entity key: " + trend);
            }
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object obj) {
            // There is no matching hashCode, so Series works only in sorted maps such as the
            // TreeMap above, not in hash collections.
            if(obj instanceof Series) {
                Series series = (Series) obj;
                return series.metric.equals(this.metric) &&
                    series.key.equals(this.key);
            }
            return false;
        }
        
        /**
         * Compares this series to another; will compare hierarchically, keeping
         * in mind that lower values in the hierarchy take precedence 
         * 
         * @param series
         * @return See Comparable javadoc as default implementation delegates 
         * to <code>String</code>
         */
        public int compareTo(Series series) {
            if(null != series) {
                LinkedList myDataPath = new LinkedList(key.getNodeDataPath());
                LinkedList theirDataPath = new LinkedList(series.key.getNodeDataPath());
                // Walks both node paths from the end backwards, comparing display names at
                // matching depths.
                ListIterator myIterator = myDataPath.listIterator(myDataPath.size());
                ListIterator theirIterator = theirDataPath.listIterator(theirDataPath.size());
                while(myIterator.hasPrevious() && theirIterator.hasPrevious()) {
                    INodeData myData = (INodeData) myIterator.previous();
                    INodeData theirData = (INodeData) theirIterator.previous();
                    String myName = myData.getDisplayName();
                    String theirName = theirData.getDisplayName();
                    // A level where either name is null counts as equal and is skipped.
                    if(null != myName && null != theirName) {
                        int value = myName.compareTo(theirName);
                        if(value != 0) {
                            return value;
                        }
                    }
                }
                // When all shared levels match, the longer path sorts after, e.g. a path of length
                // 3 comes after one of length 2.
                if(myIterator.hasPrevious()) {
                    return 1;
                } else if(theirIterator.hasPrevious()) {
                    return -1; 
                }

                
                // The metric decides only when the paths match completely.
                return metric.compareTo(series.metric);
            } else {
                // Null is rejected with an exception instead of being ordered.
                throw new IllegalStateException("Attempting to compare against null series");
            }
        }

        /**
         * A raw Comparable bridge; a non-Series argument throws ClassCastException.
         */
        public int compareTo(Object other) {
            return compareTo((Series) other);
        }
    }
}
