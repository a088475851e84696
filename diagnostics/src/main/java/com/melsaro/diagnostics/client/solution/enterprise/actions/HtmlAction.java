package com.melsaro.diagnostics.client.solution.enterprise.actions;

import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that asks the navigator to render the current tabbable as HTML.
 */
public class HtmlAction extends AbstractAction implements SolutionElement {
  /**
   * Unlike the other actions here, this one takes its resources from the static lookup keyed on
   * ResourceManagerKey rather than from the constructor. The field is initialised before the
   * constructor body runs, so it is ready for the putValue calls below.
   */
  private IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
  private final SolutionNavigator solutionNavigator;

  /**
   * Construct an HtmlAction
   *
   * @param solutionNavigator called when trying to render the current tabbable
   */
  public HtmlAction(SolutionNavigator solutionNavigator) {
    this.solutionNavigator = solutionNavigator;

    putValue(NAME, resourceManager.getString("html_action.name"));
    putValue(SMALL_ICON, Icons.PUBLISH);
    putValue(SHORT_DESCRIPTION, resourceManager.getString("html_action.short_description"));
  }

  /**
   * Performed when this action is activated
   *
   * @param e the Action event
   * @see ActionEvent
   */
  public void actionPerformed(ActionEvent e) {
    solutionNavigator.renderCurrentTabbableAsHtml();
  }
}
