/*
 * Toggle action that switches immediate alert retrieval on and off. A boolean held on the action
 * records the current state. Each activation flips it, then starts or stops the retriever and
 * swaps the tooltip to match.
 */
package com.melsaro.diagnostics.client.solution.enterprise.actions;

import com.melsaro.diagnostics.client.component.alertevents.AlertEventRetriever;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AlertsAction extends AbstractAction implements SolutionElement {
  private final IResourceManager resourceManager;
  private final AlertEventRetriever retriever;
  /**
   * Starts false, which agrees with the "off" tooltip the constructor sets.
   */
  private boolean activeAlerting = false;

  /**
   * Construct an AlertsAction
   *
   * @param resourceManager required for String constants
   * @param retriever powers the immediate alerts
   */
  public AlertsAction(IResourceManager resourceManager, AlertEventRetriever retriever) {
    this.resourceManager = resourceManager;
    this.retriever = retriever;

    putValue(SMALL_ICON, Icons.ALERT_24);
    putValue(SHORT_DESCRIPTION, resourceManager.getString("alerts_action.off"));
  }

  /**
   * Performed when this action is activated
   *
   * @param event the Action event
   * @see ActionEvent
   */
  public void actionPerformed(ActionEvent event) {
    // Flip before branching. The first activation gives true, so it activates the retriever and
    // shows the "on" tooltip; the second gives false and deactivates it.
    activeAlerting = !activeAlerting;

    if (activeAlerting) {
      retriever.activate();
      putValue(SHORT_DESCRIPTION, resourceManager.getString("alerts_action.on"));
    } else {
      retriever.deactivate();
      putValue(SHORT_DESCRIPTION, resourceManager.getString("alerts_action.off"));
    }
  }
}
