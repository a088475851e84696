/*
 * Puts a metrics tree beside a chart panel in a horizontal split pane, so that picking metrics in
 * the tree drives what the charts show. The tree's model registers itself with the data source and
 * fills in as metric records arrive, while the chart panel receives the tree's selection changes
 * as its listener. Most of the feature methods return fixed values or do nothing, and dispose
 * releases only the chart panel.
 */
package com.melsaro.diagnostics.client.feature.metrics;

import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Displays metrics from the collectors.
 */
public class MetricsPanel extends GradientJPanel implements ProfilerFeature, SolutionElement {
    /**
     * Prefix for this panel's resource keys, giving "profiler.metrics_panel.tool_tip" and
     * "profiler.metrics_panel.title".
     */
    private static final String KEY_PREFIX = "profiler.metrics_panel";

    private final LinkedTreePanel treePanel;
    private final MultiChartPanel multiChart;
    private final IResourceManager resourceManager;

    /**
     * Create a new metrics panel that will take input from a data control. Constructs all child tree and chart panels
     * and stands them up into the GUI.
     *
     * @param control The data source for this panel.
     * @param resourceManager A resource manager for localizing graph labels.
     */
    public MetricsPanel(DataSource control, IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        setLayout(new BorderLayout());

        // The tree panel
        MetricTreeModel treeModel = new MetricTreeModel(control, resourceManager);
        // The model starts with only an empty root, which the panel hides, so collector, category
        // and metric nodes show up once the data source reports metrics.
        treePanel = new LinkedTreePanel(treeModel);
        treePanel.setPreferredSize(new Dimension(180, 500));

        // The chart panel
        Formatting formatting = new Formatting(new PropertiesUtil(), resourceManager);
        // The Formatting built here goes only to the chart panel; the tree's nodes format their
        // own labels.
        multiChart = new MultiChartPanel(formatting, resourceManager);

        // The chart panel is placed by its panel field, so multiChart itself does not need to be a
        // component.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
            treePanel,
            multiChart.panel);
        // After this the tree panel takes the chart panel as a listener, so each selection change
        // in the tree reaches the charts as arrays of selected and deselected nodes.
        add(split, BorderLayout.CENTER);

        // Hook the two together
        treePanel.addListener(multiChart);
    }

    public String getTooltip() {
        return resourceManager.getString(KEY_PREFIX + ".tool_tip");
    }

    public Icon getIcon() {
        return Icons.METRICS;
    }

    public void setNavigationContext(NavigationContext context) {
        // Nothing to do
    }

    public int getPriority() {
        return 5;
    }

    public Target getTarget() {
        return Target.METRICS;
    }

    /**
     * The panel itself is the feature's view, so callers embed this same instance.
     */
    public JPanel getView() {
        return this;
    }

    public Feature.Description getDescription() {
        return new Feature.Description.Impl(resourceManager.getString(KEY_PREFIX + ".title"));
    }

    public DiagnosticsFeatureState getFeatureState() {
        return null;
    }

    public void startUpdating() {
        //TODO: Implement method.
    }

    public void stopUpdating() {
        //TODO: Implement method.
    }

    /**
     * The tree model's data listener is not removed from the data source here.
     */
    public void dispose() {
        if (multiChart != null) {
            multiChart.dispose();
        }
    }

    public void activate() {

    }

    public void deactivate() {

    }

    public SummaryDataHandle getDataHandle() {
        // TODO: Implement method.
        return null;
    }

    public FeatureView getFeatureView(FeatureViewType featureViewType) {
        // TODO: Implement method.
        return null;
    }

    public boolean isExportable() {
        // TODO: Implement method
        return false;
    }

    /**
     * This always throws, and isExportable returns false to match.
     */
    public void export() throws ExportException {
        // TODO: Implement method
        throw new ExportException("Export not implemented");
    }

    public String toXML() {
        return null;
    }

    /**
     * Feature listeners are neither stored nor notified, and removeListener returns false for any
     * argument.
     */
    public void addListener(Feature.Listener listner) {

    }

    public boolean removeListener(Feature.Listener listener) {
        return false;
    }

}
