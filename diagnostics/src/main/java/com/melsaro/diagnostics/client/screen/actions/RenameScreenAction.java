/*
 * Renames one screen through a name prompt prefilled with its current display name, storing the
 * new name as the user name in the screen's description. The listener reuses the shared name
 * checks but accepts the current name in any letter case, so the user can keep it or only change
 * its case.
 */
package com.melsaro.diagnostics.client.screen.actions;

import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.gui.swing.NamePromptDialog;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RenameScreenAction extends AbstractAction implements ScreenAction {
	private final Screen						screen;
	private final IResourceManager	resources;
	private final SideBar						sideBar;

	RenameScreenAction(Screen screen, IResourceManager resources, SideBar sideBar) {
		super(resources.getString("screen.rename.title"));
		this.screen = screen;
		this.resources = resources;
    this.sideBar = sideBar;
    putValue(TYPE_KEY, RENAME_SCREEN);
		putValue(SMALL_ICON, Icons.RENAME_SCREEN);
	}

  public void actionPerformed(ActionEvent actionEvent) {
    final String currentName = screen.getTarget().getDisplayName();
    final ScreenActionListener listener = new ScreenActionListener(sideBar) {
      public void userClickedOK(String newName) {
        // Submitting the exact same name skips the write; a change in letter case alone, such as
        // "Main" to "MAIN", is still written.
        if (!currentName.equals(newName)) {
          screen.getDescription().setUserName(newName);
        }
      }

      public boolean
      isProposedNameUnique(String proposedName) {
        // Without this, the screen's own button in the selected group would match and reject its
        // own name. Example: current "Main" and proposed "main" return true here before the group
        // is searched.
        if (currentName.equalsIgnoreCase(proposedName)) {
          return true;
        }
        return super.isProposedNameUnique(proposedName);
      }
    };

		NamePromptDialog dialog = new NamePromptDialog( sideBar,
																										resources.getString("screen.rename.title"),
																										resources.getString("screen.rename.message"),
																										currentName,
			                            								resources.getString("sidebar.new_item.name_is_not_unique"),
			                            								resources.getFormattedString("sidebar.new_item.name_is_invalid", new String[] {"]]>"}),
			                            								listener);
		dialog.show();
	}

}
