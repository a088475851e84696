/*
 * Adds metadata menu items for a selected node: for each metadata type it may offer a dialog
 * action and a delete action. Which actions appear depends on whether that type already exists on
 * the node and whether the session may modify metadata. The existing types arrive as a bit mask
 * from the selection. Every action gets the feature state, the node key and a summary-set handle
 * drilled from a new root handle. The items are placed at the bottom after a separator, and the
 * modifier gives no default target.
 */
package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.component.metadata.MetaDataActionFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.navigation.NavigationModifier;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;

public class MetadataMenuModifier extends AbstractMenuModifier {

  private final MetaDataActionFactory actionFactory;
  private final DataHandleFactory dataHandleFactory;
  /**
   * Read once at construction from the session, so menus built by this instance always use the
   * privilege as it stood then.
   */
  private final boolean canModifyMetadata;

  public MetadataMenuModifier(IResourceManager resourceManager, MetaDataActionFactory actionFactory, DataHandleFactory dataHandleFactory, SessionData sessionData) {
    super(resourceManager);
    this.actionFactory = actionFactory;
    this.dataHandleFactory = dataHandleFactory;
    // The execute privilege decides whether metadata items can be added or deleted, not just
    // viewed.
    canModifyMetadata = sessionData.hasPrivileges(SessionData.EXECUTE_PRIV);
  }

  public NavigationModifier.Placement getPreferredPlacement() {
    return NavigationModifier.Placement.BOTTOM;
  }

  @Override
  protected boolean shouldAddSeparator(DiagnosticsFeatureSelection selection) {
    return true;
  }

  protected List<Action> getMenuItemActions(DiagnosticsFeature feature, DiagnosticsFeatureSelection selection) {

    long metaDataFlags = selection.getMetaDataFlags();
    EntityKey uniqueKey = selection.getUniqueKey();
    DiagnosticsFeatureState state = feature.getFeatureState();
    // No items when a tree summary is selected, the selection has no key, the flags equal -1, or
    // the last node cannot carry metadata.
    if (null != state.getSelectedTreeSummary() ||
        null == uniqueKey ||
        metaDataFlags == -1 ||
        !NodeMetaData.isMetaCapable(uniqueKey.getLast())) {
      return Collections.emptyList();
    }

    // The actions work on a set handle drilled from a new root handle built with the feature's
    // group-by and granularity, not on the feature's own handle.
    SummaryDataHandle rootDataHandle = dataHandleFactory.createRootDataHandle(
        feature.getDataHandle().getGroupBy(), state.getGranularity());
    SummarySetDataHandle summarySetDataHandle = rootDataHandle.drillDown(null);
    List<Action> actions = new LinkedList<Action>();
    for (INodeMetaDataItem.Type type : INodeMetaDataItem.Type.values()) {
      // Each type's id is tested as a bit in the flags; for example id 4 with flags 6 gives 4 & 6
      // = 4, so the type exists, while flags 3 gives 0.
      boolean existing = ((type.getId() & metaDataFlags) > 0);
      // Viewing needs the type to exist or the privilege, and deleting below needs both. Without
      // the privilege and with flags 0, the list comes back empty.
      if (existing || canModifyMetadata) {
        actions.add(actionFactory.createDialogAction(type, state, summarySetDataHandle, uniqueKey));
      }
      if (existing && canModifyMetadata) {
        actions.add(actionFactory.createDeleteAction(type, state, summarySetDataHandle, uniqueKey));
      }
    }
    return actions;
  }

  @Override
  public Target getDefaultTarget(Screen currentScreen, Feature currentFeature) {
    return null;
  }

}
