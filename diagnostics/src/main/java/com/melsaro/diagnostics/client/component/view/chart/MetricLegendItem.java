package com.melsaro.diagnostics.client.component.view.chart;

import com.melsaro.diagnostics.client.gui.swing.event.DisplayContextMenuListener;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvIconLegendItem;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * This legend item represents a metric and offers context menu functions
 * for it
 */
class MetricLegendItem extends IlvIconLegendItem implements DisposableLegendItem {
    
    /**
     * The listener that pops up the menu
     */
    private final DisplayContextMenuListener menuListener;
    
    /**
     * The original label supplied during construction
     */
    private final String originalLabel;
    
    /**
     * The metric for this legend
     */
    private final Metric metric;
    
    /**
     * A empty border with some thickness to it
     */
    private static final EmptyBorder THICK_EMPTY = new EmptyBorder(3, 3, 3, 3);
    
    /**
     * A thin empty border
     */
    private static final EmptyBorder THIN_EMPTY = new EmptyBorder(1, 1, 1, 1);
    
    /**
     * Whether this is displaying the threshold
     */
    private boolean displayingThreshold = false;
    
    /**
     * The text to add for the threshold
     */
    private final String thresholdText;

    /**
     * The current IResourceManager 
     */
    private final IResourceManager resourceManager;

    /**
     * Create a new instance of MetricLegendItem
     *
     * @param metric The metric this item represents
     * @param metricLabel The label to display
     * @param metricIcon The icon to display
     * @param metricLegendMenu The context menu to show
     * @param resourceManager The current resource manager
     */
    public MetricLegendItem(Metric metric, String metricLabel, Icon metricIcon, MetricLegendMenu metricLegendMenu, IResourceManager resourceManager) {
        super(metricLabel, metricIcon);
        this.resourceManager = resourceManager;
        this.metric = metric;
        this.originalLabel = metricLabel;
        // The thick empty border reserves the same space the 2 pixel outline plus 1 pixel margin
        // uses later, so the text does not shift when a threshold is toggled.
        setTextBorder(THICK_EMPTY);
        this.thresholdText = resourceManager.getString("chart_displaying_threshold");
        // This single shared menu is filled with this item's state just before it shows, because
        // the same menu serves every item.
        this.menuListener = new DisplayContextMenuListener(this, metricLegendMenu) {
            /**
             * Sets contextual items on the context menu and displays them
             * 
             * @see com.melsaro.diagnostics.client.gui.swing.event.DisplayContextMenuListener#maybeShowContextMenu(java.awt.event.MouseEvent)
             */
            protected void maybeShowContextMenu(MouseEvent mouseEvent) {
                metricLegendMenu.setMetricToMaybeRemove(metric);
                metricLegendMenu.setLegendItemToMaybeOutline(MetricLegendItem.this);
                // Synchronises the checkbox to this item; setSelected does not fire the action.
                metricLegendMenu.setThresholdOn(displayingThreshold);
                super.maybeShowContextMenu(mouseEvent);
            }
        };
    }
    
    /**
     * Disposes the menu listener
     *
     * @see com.melsaro.diagnostics.client.component.view.chart.DisposableLegendItem#dispose()
     */
    public void dispose() {
        // Releases the mouse hooks held by the menu listener so the item can be collected.
        menuListener.dispose();
    }
    
    /**
     * The metric this is associated with
     * 
     * @return The metric
     */
    public Metric getMetric() {
        return metric;
    }
    
    /**
     * Indicates that the threshold for the metric is represented within the
     * chart
     * @param color The color of the outline
     */
    public void addThreshold(Color color) {
        // 2 pixel line outside a 1 pixel empty margin: 3 pixels in all, matching THICK_EMPTY.
        LineBorder line = new LineBorder(color, 2);
        CompoundBorder comp = new CompoundBorder(THIN_EMPTY, line);
        setTextBorder(comp);
        // The label combines the original label and the threshold text; originalLabel is kept so
        // removeThreshold can restore it exactly.
        String label = resourceManager.getFormattedString("chart_legend_metric_with_threshold", new String[] {originalLabel, thresholdText});
        setLabel(label);
        displayingThreshold = true;
    }
    
    /**
     * Indicates that the threshold for the metric is no longer displayed.
     */
    public void removeThreshold() {
        setLabel(originalLabel);
        setTextBorder(THICK_EMPTY);
        this.displayingThreshold = false;
    }
}
