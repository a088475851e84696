/*
 * Popup menu for one metric legend item at a time. Before it is shown, the item's context-menu
 * listener calls setMetricToMaybeRemove, setLegendItemToMaybeOutline and setThresholdOn, and the
 * two actions then work on those remembered values. The remove action takes the metric out of the
 * feature state's metric set. The threshold checkbox shows or hides that item's threshold on the
 * chart.
 */
package com.melsaro.diagnostics.client.component.view.chart;

import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

/**
 * A menu that performs user-triggered Metric  operations
 * 
 */
class MetricLegendMenu extends JPopupMenu
{

  /**
     * Removes the last known metric from the currently viewed metrics.
     */
  private class RemoveMetricFromChartAction extends AbstractAction
  {

    /**
         * The state that we will modify
         */
    private final DiagnosticsFeatureState featureState;

    /**
         * Constructs an instance.
         * 
         * @param commandName
         *          the name of this Action
         * @param featureState
         *          the FeatureState that is being acted upon
         */
    public RemoveMetricFromChartAction(String commandName,
        DiagnosticsFeatureState featureState)
    {
      super(commandName);
      this.featureState = featureState;
    }

    /**
         * Removes the lastKnownMetric from the FeatureStateModel
         * 
         * @param event
         *          the selected event
         */
    public void actionPerformed(ActionEvent event)
    {
      // The set is changed and then passed back through setMetrics, so the feature state gets a
      // setter call rather than only a changed set.
      Set<Metric> metrics = this.featureState.getMetrics();
      metrics.remove(MetricLegendMenu.this.lastKnownMetric);
      this.featureState.setMetrics(metrics);
      // Cleared after use; the context-menu listener sets it again before each popup.
      MetricLegendMenu.this.lastKnownMetric = null;
    }
  }

  /**
   * Used to turn on/off threshold
   */
  private class DisplayThresholdAction extends AbstractAction
  {
    public DisplayThresholdAction(String commandName) {
      super(commandName);
    }
    
    public void actionPerformed(ActionEvent event)
    {
      // A JCheckBoxMenuItem toggles its selected state before firing its action, so selected here
      // means the user has just turned the threshold on.
      if (threshold.isSelected())
        chart.displayThreshold(lastKnownLegendItem);
      else
        chart.removeThreshold(lastKnownLegendItem);
      MetricLegendMenu.this.lastKnownLegendItem = null;
    }
  }

  private Metric lastKnownMetric;
  private MetricLegendItem lastKnownLegendItem;
  private final DiagnosticsChart chart;
  private final DisplayThresholdAction threshAction;
  private final JCheckBoxMenuItem threshold;

  public MetricLegendMenu(
      IResourceManager resourceManager,
      DiagnosticsFeatureState featureState,
      DiagnosticsChart chart)
  {
    this.add(new RemoveMetricFromChartAction(resourceManager
        .getString("chart_remove_metric_from_graph"), featureState));
    this.threshAction = new DisplayThresholdAction(resourceManager.getString("chart_display_threshold"));
    this.threshold = new JCheckBoxMenuItem(resourceManager.getString("chart_display_threshold"));
    // Binding the action makes the checkbox follow the action's enabled state, which
    // setMetricToMaybeRemove sets for each metric.
    this.threshold.setAction(this.threshAction);
    this.add(this.threshold);
    // The actions read the chart only when fired, so assigning it after they are built is enough.
    this.chart = chart;
  }

  public void setLegendItemToMaybeOutline(MetricLegendItem item)
  {
    this.lastKnownLegendItem = item;
  }
  
  public void setThresholdOn(boolean on) {
    // setSelected fires no ActionEvent, so syncing the checkbox never toggles the threshold.
    threshold.setSelected(on);
  }
  
  public void setMetricToMaybeRemove(Metric metric)
  {
    this.lastKnownMetric = metric;
    // A metric of type AVERAGE enables the threshold checkbox; a metric of any other type disables
    // it.
    threshAction.setEnabled(ThresholdHelper.isThresholdable(metric));
  }

}
