package com.melsaro.diagnostics.client.component.view.chart;

import com.melsaro.diagnostics.client.component.properties.FilterList;
import com.melsaro.diagnostics.client.component.view.ToolTipBuilder;
import com.melsaro.diagnostics.client.component.view.chart.data.TrendDataSet;
import com.melsaro.diagnostics.common.data.graph.Trend;

import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.IlvRendererLegendItem;
import ilog.views.chart.data.IlvDataSource;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ToolTipManager;

/**
 * A legend item for a single series (generated from a Trend) on a chart;
 * shows a tooltip built from the trend's unique key
 */
public class SeriesLegendItem extends IlvRendererLegendItem implements
        DisposableLegendItem, Comparable {
    
    /**
     * The tooltip text to the legend item, which is comprised
     * of the hierarchy names for the series the item represents
     */
    private String toolTipText = null;
    
    /**
     * The mouse listener that should respond to mouse events on this component
     */
    private final MouseListener mouseListener;
    
    /**
     * The series this legend item is for
     */
    private final SeriesLegend.Series series;

    /**
     * The list being used for this view
     */
    private final FilterList excludedList;
    
    /**
     * Default constructor; sets the tool tip manager to manage this 
     * component
     * 
     * @param renderer
     * @param series The series used for sorting
     * @param excludedList The list being used for this view, for tooltip
     * generation
     * @param mouseListener The listener to respond to changes in mouse state
     */
    public SeriesLegendItem(IlvChartRenderer renderer, SeriesLegend.Series series, FilterList excludedList, MouseListener mouseListener) {
        super(renderer);
        this.mouseListener = mouseListener;
        this.excludedList = excludedList;
        this.series = series;
        addMouseListener(mouseListener);
        // Registration lets tooltips appear; dispose must unregister, or the shared manager keeps
        // a reference to this item.
        ToolTipManager.sharedInstance().registerComponent(this);
    }
    
    /**
     * Overrides the <code>IlvRendererLegendItem</code> to return a lazily
     * built tooltip
     * 
     * @see javax.swing.JComponent#getToolTipText(java.awt.event.MouseEvent)
     */
    public String getToolTipText(MouseEvent event) {
        // Built once and cached; it is not rebuilt if excludedList changes later.
        if(null == toolTipText) {
            IlvDataSource dataSource = getRenderer().getDataSource();
            // Relies on SeriesLegend only creating items for renderers whose first data set is a
            // TrendDataSet.
            TrendDataSet dataSet = (TrendDataSet) dataSource.getDataSet(0);
            Trend trend = dataSet.getTrend();
            toolTipText = ToolTipBuilder.buildToolTipFromUniqueKey(
                    trend.getUniqueKey(),
                    excludedList);
        }
        return toolTipText;
    }
    
    /**
     * Disposes this item by permitting the tooltip manager to release any
     * references to itself and removing the mouse listener
     * 
     * @see com.melsaro.diagnostics.client.component.view.chart.DisposableLegendItem#dispose()
     */
    public void dispose() {
        ToolTipManager.sharedInstance().unregisterComponent(this);
        removeMouseListener(mouseListener);
        // Cleared so a later call would rebuild the text rather than reuse it.
        toolTipText = null;
    }
    
    /**
     * Compares this <code>SeriesLegendItem</code> to another, delegating to
     * the internal <code>Series</code> to provide the value.
     * 
     * @param item
     *            The item to compare against; must not be null
     * @return See <code>Series</code> compareTo
     * @see com.melsaro.diagnostics.client.component.view.chart.SeriesLegend.Series#compareTo(Series)
     */
    public int compareTo(SeriesLegendItem item) {
        return series.compareTo(item.series);
    }

    /**
     * Raw bridge; the argument must be a non-null SeriesLegendItem.
     */
    public int compareTo(Object other) {
        return compareTo((SeriesLegendItem) other);
    }
}
