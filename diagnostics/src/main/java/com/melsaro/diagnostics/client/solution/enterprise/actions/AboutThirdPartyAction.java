/*
 * Swing action that opens the third-party about dialog. Its constructor reads the label and
 * tooltip from the resource manager, and each activation hands the work to the solution navigator.
 */
package com.melsaro.diagnostics.client.solution.enterprise.actions;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AboutThirdPartyAction extends AbstractAction implements SolutionElement {
  protected final IResourceManager resourceManager;
  private SolutionNavigator solutionNavigator;

  public AboutThirdPartyAction(IResourceManager resourceManager, SolutionNavigator solutionNavigator) {
    this.resourceManager = resourceManager;
    this.solutionNavigator = solutionNavigator;
    // Both strings are looked up once and stored on the action, so later changes in the resource
    // manager do not relabel an action that already exists.
    putValue(NAME, resourceManager.getString("about_thirdparty_action.name"));
    putValue(SHORT_DESCRIPTION, resourceManager.getString("about_thirdparty_action.short_description"));
  }

  /**
   * Performed when this action is activated
   *
   * @param e the Action event
   * @see ActionEvent
   */
  public void actionPerformed(ActionEvent e) {
    solutionNavigator.openAboutThirdPartyDialog();
  }
}
