package com.melsaro.diagnostics.client.solution.enterprise.actions;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Swing action that opens the about dialog through the solution navigator. The label and tooltip
 * are read from the resource manager once, at construction, so a later change of locale does not
 * relabel it.
 */
public class AboutAction extends AbstractAction implements SolutionElement {
  protected final IResourceManager resourceManager;

  private final SolutionNavigator solutionNavigator;

  /**
   * Construct an AboutAction
   *
   * @param resourceManager required for String constants
   * @param solutionNavigator called when trying to open an about dialog
   */
  public AboutAction(IResourceManager resourceManager, SolutionNavigator solutionNavigator) {
    this.resourceManager = resourceManager;
    this.solutionNavigator = solutionNavigator;

    // These keys must exist in the resource bundle, because NAME becomes the menu text shown to
    // the user.
    putValue(NAME, resourceManager.getString("about_action.name"));
    putValue(SHORT_DESCRIPTION,
             resourceManager.getString("about_action.short_description"));
  }

  /**
   * Performed when this action is activated
   *
   * @param e the Action event
   * @see ActionEvent
   */
  public void actionPerformed(ActionEvent e) {
    solutionNavigator.openAboutDialog();
  }

}
