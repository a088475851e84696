/*
 * Builds one drill-down menu action that leads from the selected node to a deeper screen. For
 * ordinary screens it enables that action only once a query shows the selected layer has
 * sub-layers. getMenuItemActions picks the target: portlet screens map to one of two life-cycle
 * screens, life-cycle and versions screens get nothing, and any other screen keeps its own target
 * but first needs a child-layer data handle from getDataHandle. In that last case the action
 * starts disabled. A one-shot MenuModifyingListener, registered with the data source and kept in
 * listeners, enables the action when a non-empty result arrives and then unregisters itself.
 */
package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.enterprise.actions.NavigateToTargetActionFactory;
import com.melsaro.diagnostics.client.solution.navigation.NavigationModifier;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;

/**
 * This class takes an input of a data source and produces a menu item for 'Drill to Sub-Layers'.
 * Responsible for checking if a sublayer exists and if it does, then it will enable it.
 */
public class LayerNavigationModifier extends AbstractMenuModifier {

  /**
   * Listeners currently registered with the data source; each is added together with its handle
   * and removed after its first dataChanged call.
   */
  private HashSet<LayerListener> listeners = new HashSet<LayerListener>();
  private DataSource dataSource;
  private NavigateToTargetActionFactory actionFactory;

  public LayerNavigationModifier(IResourceManager resourceManager, DataSource dataSource, NavigateToTargetActionFactory actionFactory) {
    super(resourceManager);
    this.dataSource = dataSource;
    this.actionFactory = actionFactory;
  }

  @Override
  public NavigationModifier.Placement getPreferredPlacement() {
    return NavigationModifier.Placement.TOP;
  }

  @Override
  protected boolean shouldAddSeparator(DiagnosticsFeatureSelection selection) {
    return false;
  }


  @Override
  protected List<Action> getMenuItemActions(DiagnosticsFeature feature, DiagnosticsFeatureSelection selection) {
    // special defaults for life cycles and portlets to support menu drill-down
    Target currentTarget = feature.getTarget();
    // Stays null for portlet screens, so their action is returned without any sub-layer check.
    SummarySetDataHandle dataHandle = null;
    Target possibleTarget;
    if (currentTarget.isPortlet()) {
      if (currentTarget.isPortletBreakdown()) {
        possibleTarget = Target.LIFE_CYCLE_METHODS_SCREEN;
      } else {
        possibleTarget = Target.LIFE_CYCLE_METHODS_LOAD_SCREEN;
      }
    } else if (currentTarget.isLifeCycleMethods()) {
      possibleTarget = null;
    } else if (currentTarget.equals(Target.VERSIONS)) {
      possibleTarget = null;
    } else {
      // only create listener if we can create a summary that we can drill to
      dataHandle = getDataHandle(feature);
      if (null == dataHandle) {
        return Collections.emptyList();
      }
      // Targets the same kind of screen as the current one, so the drill shows the same view one
      // layer down.
      possibleTarget = getDefaultTarget(feature);
    }

    if (null != possibleTarget) {
      Action navToSubLayersAction = actionFactory.createDrillDownAction(possibleTarget);
      if (null != dataHandle) {
        // Disabled until the sub-layer query answers; if that query returns no summaries or an
        // error, the item stays greyed out.
        navToSubLayersAction.setEnabled(false);
        MenuModifyingListener listener = new MenuModifyingListener(navToSubLayersAction);
        addListener(listener, dataHandle);
      }
      return Collections.singletonList(navToSubLayersAction);
    }
    return Collections.emptyList();
  }

  /**
   * Mirrors the target choice in getMenuItemActions, but only when the selected node is a layer;
   * any other selection gives null. The cast requires the feature state to be a
   * DiagnosticsFeatureState and throws otherwise.
   */
  public Target getDefaultTarget(Screen currentScreen, Feature currentFeature) {
    // Layer is only available on DiagnosticsFeatureState
    DiagnosticsFeatureState featureState = (DiagnosticsFeatureState) currentFeature.getFeatureState();
    if (null == featureState.getSelected()) {
      return null;
    }
    EntityKey uniqueKey = featureState.getSelected().getUniqueKey();
    if (null == uniqueKey) {
      return null;
    }
    if (!(uniqueKey.getLast() instanceof LayerData)) {
      return null;
    }

    Target defaultTarget;
    // special defaults for life cycles and portlets to support menu drill-down
    Target currentTarget = currentFeature.getTarget();
    if (currentTarget.isPortlet()) {
      if (currentTarget.isPortletBreakdown()) {
        defaultTarget = Target.LIFE_CYCLE_METHODS_SCREEN;
      } else {
        defaultTarget = Target.LIFE_CYCLE_METHODS_LOAD_SCREEN;
      }
    } else if (currentTarget.isLifeCycleMethods()) {
      defaultTarget = null;
    } else if (currentTarget.equals(Target.VERSIONS)) {
      defaultTarget = null;
    } else {
      defaultTarget = currentTarget;
    }

    return defaultTarget;
  }

  /**
   * Recording the listener in the set first means that even a callback made during
   * dataSource.addListener finds it there to remove, so no listener is left behind in listeners.
   */
  private void addListener(LayerListener listener, SummarySetDataHandle dataHandle) {
    listeners.add(listener);
    dataSource.addListener(dataHandle, listener);
  }

  private void removeListener(LayerListener listener) {
    dataSource.removeListener(listener);
    listeners.remove(listener);
  }

  /**
   * Builds a new Target from the feature's current target for the drill-down action.
   */
  private Target getDefaultTarget(Feature feature) {
      return new Target(feature.getTarget());
  }


  /**
   * We really need to know if we have 0 or more than 0 summaries.
   *
   * @param currentFeature  provides the current query information.
   * @return  DataHandle for determining if there are children layers of the current layer filter.
   */
  private SummarySetDataHandle getDataHandle(Feature currentFeature) {

    // Portlet and life-cycle screens have no layer drill, which matches the branches in
    // getMenuItemActions that skip this method for them.
    if (currentFeature.getTarget().isPortlet() ||
        currentFeature.getTarget().isLifeCycleMethods()) {
      return null;
    }

    if (!(currentFeature.getFeatureState() instanceof DiagnosticsFeatureState)) {
      return null;
    }

    // only a selected layer is supported
    DiagnosticsFeatureState featureState = (DiagnosticsFeatureState) currentFeature.getFeatureState();
    if (null == featureState.getSelected()) {
      return null;
    }
    EntityKey uniqueKey = featureState.getSelected().getUniqueKey();
    if (null == uniqueKey) {
      return null;
    }
    if (!(uniqueKey.getLast() instanceof LayerData)) {
      return null;
    }

    // The query type decides what each drillDown step below fetches; without it there is nothing
    // to query.
    DataHandleFactory.DataHandleType queryType = featureState.getQueryType();
    if (null == queryType) {
      return null;
    }
    // Starts from the feature's own data handle, with granularity copied from the feature state
    // just below.
    SummaryDataHandle tsDataHandle = new SummaryDataHandle(currentFeature.getDataHandle(), null);

    if (currentFeature.getFeatureState() instanceof DiagnosticsFeatureState) {
      DiagnosticsFeatureState dfs = (DiagnosticsFeatureState) currentFeature.getFeatureState();
      tsDataHandle.setGranularity(dfs.getGranularity());
    }

    // Two drill steps: first the set of summaries at the current level, then, from the summary for
    // the selected layer node, the set of its children. A non-empty result for that second set
    // means sub-layers exist.
    SummarySetDataHandle tssHandle = tsDataHandle.drillDown(queryType);

    // the summary is contained in a list, so just need to look for last node data
    SummaryDataHandle summaryHandle = tssHandle.deriveSummaryDataHandle(uniqueKey.getLast());
    return summaryHandle.drillDown(queryType);
  }

  /**
   * Handles one result of the sub-layer query and then detaches itself, so each listener acts at
   * most once.
   */
  private abstract class LayerListener extends DataHandleListener.Adapter<Set<Summary>> {


    protected abstract void processSublayersExist();

    protected LayerListener() {
    }

    public void dataChanged(Set<Summary> trendSummaries, Exception error) {
      try {
        // Only an error-free, non-empty result counts; for example three child summaries trigger
        // processSublayersExist, while zero summaries or an error leave the action as it is.
        if (null == error && trendSummaries.size() > 0) {
          processSublayersExist();
        }
      } finally {
        // Placed in finally so the listener is unregistered and dropped from the set even if
        // processSublayersExist throws.
        LayerNavigationModifier.this.removeListener(this);
      }
    }
  }

  /**
   * Enables the single drill-down action it was built with.
   */
  private class MenuModifyingListener extends LayerListener {

    private Action navToSubLayersAction;

    private MenuModifyingListener(Action navToSubLayersAction) {
      this.navToSubLayersAction = navToSubLayersAction;
    }

    @Override
    protected void processSublayersExist() {
      navToSubLayersAction.setEnabled(true);
    }
  }
}
