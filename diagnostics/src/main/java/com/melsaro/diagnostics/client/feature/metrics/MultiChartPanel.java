/*
 * Shows one strip chart for each metric node selected in a linked tree, stacking the charts
 * vertically in a grid-bag panel inside a scroll pane, and shows a centered message whenever no
 * chart is present. Each selectionChanged call first removes the charts of deselected nodes, then
 * falls back to the message if none remain, then builds charts for newly selected nodes. The
 * node-to-chart map is the shared state that keeps this to one chart per node. The reused grid-bag
 * constraints give each new chart the next row down.
 */
package com.melsaro.diagnostics.client.feature.metrics;

import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.MessageOrContentPanel;
import com.melsaro.diagnostics.common.data.graph.IMetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AppCriticMetricTrendRecord;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvScalableFontManager;
import ilog.views.chart.data.IlvDefaultDataSet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This component contains a chart for each of the selected items in the metric picker's tree.
 * It listens to the tree as the selection changes and ensures that there is a corresponding chart for each 
 * of the selected items. 
 */

class MultiChartPanel extends MessageOrContentPanel implements LinkedTreePanel.Listener {
    private final String noMetricsMessage;

    /**
     * Holds at most one chart per metric node; deselection removes the entry, and selection checks
     * it so it never builds a second chart.
     */
    private Map<MetricTreeNode, IlvChart> nodeToChartMap = new HashMap<MetricTreeNode,IlvChart>();

    private JPanel chartingPanel;

    private final Formatting formatting;

    private final IResourceManager resourceManager;

    /**
     * Reused for every chart add, with gridy raised before each one, so the first chart goes in
     * row 1, the next in row 2, and so on; gridy only ever grows.
     */
    private GridBagConstraints lastConstraints= 
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0 );

    public MultiChartPanel(Formatting formatting, IResourceManager resourceManager) {
        this.formatting = formatting;
        this.resourceManager = resourceManager;

        
        chartingPanel = new GradientJPanel();
        chartingPanel.setLayout(new GridBagLayout());
        
        noMetricsMessage = new StringBuffer().
            append("<center>").
            append(resourceManager.getString("profiler.multi_chart_panel.no_metrics_line_1")).
            append("<p>").
            append(resourceManager.getString("profiler.multi_chart_panel.no_metrics_line_2")).
            append("</center>").
            toString();
        
        // Starts in message mode, so isDisplayingContent() stays false until the first chart is
        // added.
        displayMessage(noMetricsMessage);
    }

    /**
     * The primary entry to this component.  This will be invoked any time the tree's selection changes.
     */
    public void selectionChanged(Object[] _selected, Object[] _deselected) {
        // Hides the panel while charts are added and removed, and shows it again only after
        // revalidate at the end of the method.
        panel.setVisible(false);
        
        for (int i=0 ; i < _deselected.length ; i++) {
            // A value leaf is swapped for its parent metric node, in place in the caller's array,
            // so it maps to the parent's chart.
            if (_deselected[i] instanceof MetricTreeNode.MetricValueTreeNode) {
                _deselected[i] = ((MetricTreeNode.MetricValueTreeNode) _deselected[i]).getParent();
            }
            
            if (_deselected[i] instanceof MetricTreeNode) {
                MetricTreeNode node = (MetricTreeNode) _deselected[i];

                IMetricTrendRecord record = (IMetricTrendRecord) node.getUserObject();

                // remove returns null for a node that never had a chart, so deselecting such a
                // node changes nothing.
                JComponent chart = (JComponent) nodeToChartMap.remove(node);
                if (null != chart)
                    chartingPanel.remove(chart);
            }
        }

        // Returns to the message only when content is shown and the last chart has just been
        // removed.
        if (isDisplayingContent() && nodeToChartMap.isEmpty())
            displayMessage(noMetricsMessage);

        for (int i=0 ; i < _selected.length ; i++) {
            if (_selected[i] instanceof MetricTreeNode.MetricValueTreeNode) {
                _selected[i] = ((MetricTreeNode.MetricValueTreeNode) _selected[i]).getParent();
            }

            if (_selected[i] instanceof MetricTreeNode) {
                MetricTreeNode node = (MetricTreeNode) _selected[i];

                // Skips nodes that already have a chart, so a repeated selection never adds a
                // duplicate.
                if (!nodeToChartMap.containsKey(node)) {
                    IMetricTrendRecord record = (IMetricTrendRecord) node.getUserObject();
                    IlvDefaultDataSet dataset = node.getDataSet(36000);

                    // The node's user object must be an AppCriticMetricTrendRecord, since the cast
                    // to read its trend throws otherwise.
                    IlvChart chart = new MetricStripChart(dataset, ((AppCriticMetricTrendRecord) record).getTrend(), formatting, resourceManager);                    
                    nodeToChartMap.put(node, chart);

                    //TODO.  This isn't thread safe and the true way to do this is to re-align the rows after every insert.
                    lastConstraints.gridy++;
                    chartingPanel.add(chart, lastConstraints);

                    // Only the first chart wraps chartingPanel in a scroll pane and swaps it in.
                    // Later charts go into the chartingPanel that is already showing.
                    if (!isDisplayingContent()) {
                        JScrollPane pane = new JScrollPane(chartingPanel);

                        displayContent(pane);
                    }
                }
            }
        }
        
        panel.revalidate();
        panel.setVisible(true);
    }

    public void dispose() {        
        if (null != nodeToChartMap) {
            Iterator nodeIterator = nodeToChartMap.entrySet().iterator();
            
            while (nodeIterator.hasNext()) {
                Map.Entry nextEntry = (Map.Entry) nodeIterator.next();
                
                IlvChart chart = (IlvChart) nextEntry.getValue();                
                if (null != chart) {
                    IlvScalableFontManager.getFontManager(chart);           
                }
            }
        }
        
    }
}
