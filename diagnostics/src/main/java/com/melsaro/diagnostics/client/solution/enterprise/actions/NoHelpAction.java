/*
 * Help action that reports no help link is needed and does nothing when activated. Its label, icon
 * and tooltip come from HelpAction.
 */
package com.melsaro.diagnostics.client.solution.enterprise.actions;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

public class NoHelpAction extends HelpAction {
  public NoHelpAction(IResourceManager resourceManager)
  {
    super(resourceManager);
  }

  public boolean isHelpLinkNeeded()
  {
    return false;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
  }
}
