/*
 * Offers one drill-down action for a threshold-violation selection, leading to the screen that
 * matches the kind of node owning the metric that crossed its threshold. The metric's key path is
 * read twice. Its last node is the metric to graph, and the node before it is both the selected
 * data passed to the action and the node whose type picks the target in getTargetForMetric. The
 * action also carries the violation's timestamp. Other selections get no item, and the modifier
 * gives no default target.
 */
package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.ThresholdViolationSelection;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.enterprise.actions.NavigateToTargetActionFactory;
import com.melsaro.diagnostics.client.solution.navigation.NavigationModifier;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;

public class ThresholdViolationMenuModifier extends AbstractMenuModifier {
  private final NavigateToTargetActionFactory actionFactory;

  public ThresholdViolationMenuModifier(IResourceManager resourceManager, NavigateToTargetActionFactory factory) {
    super(resourceManager);
    actionFactory = factory;
  }

  @Override
  public NavigationModifier.Placement getPreferredPlacement() {
    return NavigationModifier.Placement.MIDDLE;
  }

  @Override
  protected List<Action> getMenuItemActions(DiagnosticsFeature feature, DiagnosticsFeatureSelection selection) {
    if (selection instanceof ThresholdViolationSelection) {
      ThresholdViolationSelection thresholdViolation = (ThresholdViolationSelection)selection;
      EntityKey responsibleMetric = thresholdViolation.getResponsibleMetric();
      Target target = getTargetForMetric(responsibleMetric);
      INodeData metricToGraph = responsibleMetric.getLast();
      // The path needs at least two nodes; get(size - 2) throws otherwise.
      LinkedList path = new LinkedList(responsibleMetric.getNodeDataPath());
      INodeData selectedData = (INodeData) path.get(path.size() - 2);
      Long timestamp = thresholdViolation.getTimestamp();
      // A violation without a timestamp yields no item.
      if (target != null && timestamp != null) {
        Action action = actionFactory.createDrillDownToThresholdViolationAction(target, selectedData, metricToGraph, timestamp);
        return Collections.singletonList(action);
      }
    }
    return Collections.emptyList();
  }

  @Override
  protected boolean shouldAddSeparator(DiagnosticsFeatureSelection selection) {
    return false;
  }

  public Target getDefaultTarget(Screen currentScreen, Feature currentFeature) {
    return null;
  }

  /**
   * Maps the metric's parent node type to a screen: fragment to server requests, SQL statement to
   * SQL, fragment arc to outbound calls, probe to virtual machines, host to hosts.
   */
  private Target getTargetForMetric(EntityKey metricKey) {
    LinkedList<INodeData> path = new LinkedList<INodeData>(metricKey.getNodeDataPath());
    INodeData parent = path.get(path.size()-2);
    Target newTarget = null;
    if (parent instanceof FragmentData) {
      newTarget = Target.SERVER_REQUESTS_SCREEN;
    } else if (parent instanceof SqlStatementData) {
      newTarget = Target.SQL_SCREEN;
    } else if (parent instanceof FragmentArcData) {
      newTarget = Target.OUTBOUND_CALLS_SCREEN;
    } else if (parent instanceof ProbeData) {
      newTarget = Target.VIRTUAL_MACHINES_SCREEN;
    } else if (parent instanceof HostData) {
      newTarget = Target.HOSTS_SCREEN;
    }

    // Any other parent type throws instead of returning null, so building the menu for such a
    // violation fails rather than silently dropping the item.
    if (newTarget == null) {
      throw new IllegalStateException("No target found for drill to threshold violation.");
    }
    return newTarget;
  }
}
