/*
 * Action that prompts for a name and then adds a user views group to the side bar. On activation
 * it builds a listener and passes it to a name prompt dialog, together with the title, prompt and
 * error texts from the resources. The listener answers whether a proposed name is unique or valid
 * and, on OK, adds the group.
 */
package com.melsaro.diagnostics.client.solution.enterprise.actions;

import com.melsaro.diagnostics.client.component.SideBar.ButtonGroupPanel;
import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.gui.swing.NamePromptDialog;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.actions.ScreenAction;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class NewSideBarGroupAction extends AbstractAction implements SolutionElement, ScreenAction {
  private final SideBar sideBar;
  private final IResourceManager resources;

  public NewSideBarGroupAction(SideBar sideBar, IResourceManager resources) {
    // The superclass constructor stores the localized text as the action NAME. The
    // SCREEN_ACTION_TYPE entry tags the action with a create-group type.
    super(resources.getString("sidebar.new_group"));
    this.sideBar = sideBar;
    this.resources = resources;
    putValue("SCREEN_ACTION_TYPE", "CREATE_GROUP");
    putValue(SMALL_ICON, Icons.CREATE_NEW_GROUP);
  }

  /**
   * Prompts the user for a group name and adds a new user views group
   * to the side bar.
   */
  public void actionPerformed(ActionEvent actionEvent) {
    NamePromptDialog.Listener listener = new NamePromptDialog.Listener() {
      public void userClickedOK(String newName) {
        // The new group takes the entered name and the user screens group icon.
        sideBar.addUserViewsButtonGroupPanel(newName, Icons.USER_SCREENS_GROUP, null);
      }

      public void userClickedCancel() {
      }

      // Compares the proposed name with every existing panel name, ignoring case, so "Tools" is
      // rejected when "tools" exists. With no panels, any name is accepted.
      public boolean isProposedNameUnique(String proposedName) {
        ButtonGroupPanel[] panels = sideBar.getButtonGroupPanels();
        for (ButtonGroupPanel panel: panels) {
          if (panel.getName().equalsIgnoreCase(proposedName)) {
            return false; // name is not unique
          }
        }

        return true; // name is unique
      }

      // Rejects a name that contains "]]>" anywhere, such as "a]]>b"; every other name passes.
      public boolean isProposedNameValid(String proposedName) {
        if (proposedName.indexOf("]]\u003E") >= 0) // "]]>"
          return false; // invalid name
        return true; // valid name
      }
    };

    // The text field starts empty, and the same "]]>" sequence is filled into the invalid-name
    // message.
    NamePromptDialog dialog = new NamePromptDialog(sideBar,
                                                   resources.getString("sidebar.new_group.dialog.title"),
                                                   resources.getString("sidebar.new_group.dialog.name_prompt"),
                                                   "", // default text field text
                                                   resources.getString("sidebar.new_group.name_is_not_unique"),
                                                   resources.getFormattedString("sidebar.new_item.name_is_invalid",
                                                                                new String[] {"]]\u003E"}), // "]]>"
                                                   listener);
    dialog.show();
  }
}
