/*
 * Adds a menu item that opens a dialog for the SQL statement data found in the selected node's
 * key, and adds nothing when the key holds no such data. The item is placed at the top after a
 * separator, and the modifier gives no default target.
 */
package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.sql.SqlStatementPanel;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.navigation.NavigationModifier;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ViewSqlMenuModifier extends AbstractMenuModifier {
  private final ExternalEnvironment externalEnvironment;

  public ViewSqlMenuModifier(IResourceManager resourceManager, ExternalEnvironment externalEnvironment) {
    super(resourceManager);
    this.externalEnvironment = externalEnvironment;
  }


  public Target getDefaultTarget(Screen currentScreen, Feature currentFeature) {
    return null;
  }

  public NavigationModifier.Placement getPreferredPlacement() {
    return NavigationModifier.Placement.TOP;
  }

  @Override
  protected boolean shouldAddSeparator(DiagnosticsFeatureSelection selection) {
    return true;
  }

  @Override
  protected List<Action> getMenuItemActions(DiagnosticsFeature feature, DiagnosticsFeatureSelection selection) {
    EntityKey entityKey = selection.getUniqueKey();
    // Searches the key for SQL statement data; a missing key or no such data means no item. The
    // variable is final so the anonymous action below can capture it.
    final SqlStatementData sqlData = (null != entityKey) ?
        EntityKeyHelper.getDataOfType(SqlStatementData.class, entityKey) : null;
    if (null != sqlData) {
      Action action = new AbstractAction() {
        {
          String menuText = resourceManager.getString("view_sql.menu_text");
          putValue(NAME, menuText);
          putValue(SMALL_ICON, Icons.SQL);
        }
        public void actionPerformed(ActionEvent e) {
          // Passes the statement data's name, the external environment and the resource manager to
          // SqlStatementPanel, which shows the dialog.
          SqlStatementPanel.showSqlInDialog(externalEnvironment, sqlData.getName(), resourceManager);
        }
      };
      return Collections.singletonList(action);
    }
    return Collections.emptyList();
  }
}
