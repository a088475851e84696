package com.melsaro.diagnostics.client.component.view.chart;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.listenable.SetDifferenceListenable;
import com.melsaro.diagnostics.common.util.listenable.SetListener;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Represents a <code>IlvLegend</code> with one legend item per metric in the
 * icon map
 */
public class MetricLegend extends AbstractLegend {
    
    /**
     * Stores the Metric + Icon map
     */
    private final Map<Metric, Icon> iconMap;
    
    /**
     * Used to generate metric labels
     */
    private final Formatting formatting;
    
    /**
     * Contains components for use in building the legend items
     */
    private final MetricLegendMenu metricLegendMenu;

    /**
     * Handles changes in the IconMap
     */
    private final SetDifferenceListenable<Metric> differenceListenable;
    
    /**
     * Handles metric changes
     */
    private final MetricChangeListener metricListener;

    /**
     * The current resourceManager
     */
    private final IResourceManager resourceManager;

    /**
     * @param chart The chart who owns this legend
     * @param font The font to use for the legend items
     * @param iconMap The metrics to show and their icons
     * @param formatting Used to generate metric labels
     * @param metricLegendMenu The context menu for the legend items
     * @param resourceManager The current resource manager
     */
    public MetricLegend(DiagnosticsChart chart, Font font, Map<Metric, Icon> iconMap, Formatting formatting, MetricLegendMenu metricLegendMenu, IResourceManager resourceManager) {
        super(chart, font);
        this.resourceManager = resourceManager;
        // Tracks set differences between calls, so each setChanged reports only the metrics that
        // were added or removed.
        this.differenceListenable = new SetDifferenceListenable<Metric>(false);
        this.metricListener = new MetricChangeListener();
        // The listener must be attached before the first setChanged, or the initial metrics would
        // get no items.
        this.differenceListenable.addListener(this.metricListener);
        this.iconMap = iconMap;
        this.formatting = formatting;
        this.metricLegendMenu = metricLegendMenu;
        // Runs after iconMap, formatting and the menu are assigned, because added() reads them for
        // each metric already in the map.
        this.differenceListenable.setChanged(iconMap.keySet());
    }
    
    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.client.component.view.chart.AbstractLegend#rebuildLegendItems()
     */
    @Override
    protected int rebuildLegendItems() {
        // Only metrics added to or removed from iconMap since the last call change legend items;
        // the rest are kept.
        this.differenceListenable.setChanged(this.iconMap.keySet());
        return this.iconMap.size();
    }
    
    /**
     * Disposes the last references to the differenceListenable
     */
    @Override
    public void dispose() {
        // Detaching first stops later set changes from reaching a disposed legend.
        differenceListenable.removeListener(metricListener);
        super.dispose();
    }
    
    /**
     * Handles Metric changes between update intervals
     */
    private class MetricChangeListener implements SetListener<Metric> {
        
        /**
         * Only this map tracks which item belongs to which metric, so removal can find and dispose
         * the right one.
         */
        private final Map<Metric, MetricLegendItem> metricToItemMap =
            new HashMap<Metric, MetricLegendItem>();

        /**
         * Adds a new Legend legend for the provided metric.  Will automatically
         * attach the threshold display if the metric supports it and a threshold
         * metric currently is not displayed.
         * 
         * @see com.melsaro.diagnostics.common.util.listenable.SetListener#added(java.lang.Object)
         */
        public void added(Metric metric) {
            String metricLabel = formatting.getMetricLabel(metric);
            Icon metricIcon = iconMap.get(metric);
            MetricLegendItem legendItem = new MetricLegendItem(metric, metricLabel, metricIcon, metricLegendMenu, resourceManager);
            metricToItemMap.put(metric, legendItem);
            MetricLegend.this.addLegendItem(legendItem);
            // At most one metric shows the threshold; the first thresholdable one to arrive takes
            // it.
            if (null == chart.getThresholdMetric() && ThresholdHelper.isThresholdable(metric))
                chart.displayThreshold(legendItem);
        }
        
        /**
         * Removes a metric from the legend and disposes the legend entry
         * 
         * @see com.melsaro.diagnostics.common.util.listenable.SetListener#removed(java.lang.Object)
         */
        public void removed(Metric metric) {
            // A metric without an item is ignored, so a duplicate removal does nothing.
            MetricLegendItem legendItem = metricToItemMap.remove(metric);
            if (null != legendItem) {
                // we want the threshold in the chart.  ensure we apply it to another branch
                if (metric.equals(chart.getThresholdMetric())) {
                    // When the removed metric held the threshold, it is handed to the first
                    // thresholdable metric left. HashMap order decides which one that is.
                    chart.removeThreshold(legendItem);
                    if (!metricToItemMap.isEmpty()) {
                        for (Map.Entry<Metric, MetricLegendItem> me : metricToItemMap.entrySet()) {
                            Metric m = me.getKey();
                            if (ThresholdHelper.isThresholdable(m)) {
                                chart.displayThreshold(me.getValue());
                                break;
                            }
                        }
                    }
                }
                // Removed from the legend before disposal, so a disposed item is never displayed.
                MetricLegend.this.removeLegendItem(legendItem);
                disposeItem(legendItem);
            }
        }
    }
}
