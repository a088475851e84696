package com.melsaro.diagnostics.client.solution.enterprise.actions;

import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.AbstractAction;

/**
 * Common-functionalites may be added to this class so all help actions
 * will inherit such functionality.
 *
 */
public abstract class HelpAction extends AbstractAction implements SolutionElement {
  /**
   * Shared by subclasses to build their own strings.
   */
  protected final IResourceManager resourceManager;

  /**
   * Returns a boolean indicating whether or not a Help link should be displayed.
   * A value of true indicates the help link should be displayed.
   *
   * @return boolean indicating whether or not the help link should be displayed
   */
  public abstract boolean isHelpLinkNeeded();

  /**
   * Every help action gets the same name, icon and tooltip. Subclasses decide only whether a link
   * shows and what activation does.
   */
  protected HelpAction(IResourceManager resourceManager)
  {
    this.resourceManager = resourceManager;

    putValue(NAME,       resourceManager.getString("help_action.name"));
    putValue(SMALL_ICON, Icons.HELP);
    putValue(SHORT_DESCRIPTION, resourceManager.getString("help_action.short_description"));
  }
}
