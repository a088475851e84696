/*
 * Base listener for the screen name prompts: subclasses supply the OK handling, cancel does
 * nothing, and names are checked for case-insensitive uniqueness in the side bar's selected group
 * and for the forbidden "]]>" sequence.
 */
package com.melsaro.diagnostics.client.screen.actions;

import com.melsaro.diagnostics.client.component.SideBar.ButtonGroupPanel;
import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.gui.swing.NamePromptDialog;

import java.util.List;

public abstract class ScreenActionListener implements NamePromptDialog.Listener {
  private final SideBar	sideBar;

  public ScreenActionListener(SideBar sideBar) {
    this.sideBar = sideBar;
  }

  public abstract void userClickedOK(String newName);
  public void userClickedCancel() {}

  public boolean
  isProposedNameUnique(String proposedName) {
    // The group is read at each call, so the check follows whatever group is selected then;
    // "Report" is rejected if any button there is named "report".
    final ButtonGroupPanel panel = sideBar.getSelectedButtonGroupPanel();
    final List<ButtonGroupPanel.ScreenButton> buttons = panel.getButtons();
    for (final ButtonGroupPanel.ScreenButton button : buttons) {
      if (proposedName.equalsIgnoreCase(button.getScreenName())) {
        return false;
      }
    }

    return true;
  }

  public boolean
  isProposedNameValid(String proposedName) {
    // We prohibit the string "]]>", which otherwise would cause huge
    // problems within CDATA sections.
    if (proposedName.indexOf("]]>") >= 0) {
      return false;
    } else {
      return true;
    }
  }
}
