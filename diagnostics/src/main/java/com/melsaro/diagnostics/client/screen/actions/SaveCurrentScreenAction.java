/*
 * Saves a copy of the screen in view under a new name into a group the user picks, then shows the
 * copy. actionPerformed builds a dialog with a group combo box above the name field, plus a
 * listener that checks names against the group chosen in that combo box rather than the side bar's
 * selected group. On OK, the last feature of the navigator's context is cloned with the new name
 * and the group's name, the side bar switches to that group if needed, and the navigator opens the
 * clone.
 */
package com.melsaro.diagnostics.client.screen.actions;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.component.SideBar.ButtonGroupPanel;
import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.gui.swing.NamePromptDialog;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class SaveCurrentScreenAction extends AbstractAction implements SolutionElement, ScreenAction {
  private final IResourceManager	resources;
	private final SolutionNavigator	navigator;
	private final SideBar						sideBar;

	public SaveCurrentScreenAction(IResourceManager resources,
																 SolutionNavigator navigator,
																 SideBar sideBar) {
		super(resources.getString("sidebar.save_view"));
		this.resources = resources;
		this.navigator = navigator;
		this.sideBar = sideBar;
    putValue(TYPE_KEY, SAVE_SCREEN);
    putValue(SMALL_ICON, Icons.SAVE_SCREEN);
		putValue(SHORT_DESCRIPTION, resources.getString("sidebar.save_view"));
	}

	/**
	 * The dialog is made with no listener and receives it afterwards because the listener needs
	 * the dialog to read the chosen group.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		final SaveScreenDialog dialog = new SaveScreenDialog();
		final ScreenActionListener listener = new SaveScreenActionListener(dialog);
    dialog.setListener(listener);
		dialog.show();
	}

  /**
   * groupSelector is only created in build, so getSelectedPanel works only after the dialog has
   * built its content.
   */
  private class SaveScreenDialog extends NamePromptDialog {
		private JComboBox groupSelector;

		public SaveScreenDialog() {
      super(sideBar,
      			resources.getString("sidebar.save_view.dialog.title"),
      			resources.getString("sidebar.save_view.dialog.name_prompt"),
      			"",
			      resources.getString("sidebar.new_item.name_is_not_unique"),
			      resources.getFormattedString("sidebar.new_item.name_is_invalid", new String[] {"]]>"}),
			      null);
    }

    public ButtonGroupPanel getSelectedPanel() {
      return (ButtonGroupPanel)groupSelector.getSelectedItem();
    }

    protected JPanel build(String prompt) {
    	groupSelector = new JComboBox<Object>();
    	ButtonGroupPanel[] allPanels = sideBar.getButtonGroupPanels();
    	// Groups flagged as system-views-only are left out, so a copy can only go into a group
    	// that accepts user screens.
    	for (final ButtonGroupPanel groupPanel : allPanels) {
    		if (!groupPanel.isSystemViewsOnly()) {
        	groupSelector.addItem(groupPanel);
      	}
    	}
    	ButtonGroupPanel panel = sideBar.getSelectedButtonGroupPanel();
    	// If the current group cannot take user screens, the first eligible group is chosen;
    	// when there is none, nothing is selected.
    	if (panel.isSystemViewsOnly()) {
    		if (groupSelector.getItemCount() > 0) {
    			groupSelector.setSelectedIndex(0);
    		}
    	} else {
      	groupSelector.setSelectedItem(panel);
    	}
    	// With exactly one eligible group there is nothing to choose, so the selector stays
    	// visible but disabled.
    	if (1 == groupSelector.getItemCount()) {
    		groupSelector.setEnabled(false);
      }

      // Changing the group changes which names are already taken, so the dialog is asked to check
      // the entered name again.
      groupSelector.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                          forceRevalidation();
                                        }
                                      });
    	final FormLayout layout = new FormLayout("default, 4dlu, fill:default:grow");
    	final PanelBuilder builder = new PanelBuilder(layout);
    	builder.setDefaultDialogBorder();
    	// The zero-height row followed by nextLine moves the cursor onto the first real row;
    	// nextColumn(2) skips the gap column so the label and combo box sit in the growing third
    	// column.
    	builder.appendRow("0dlu");
    	builder.appendRow("pref");

    	builder.nextLine();
    	builder.nextColumn(2);
    	builder.addLabel(resources.getString("sidebar.save_view.dialog.group_prompt"));
    	builder.appendRelatedComponentsGapRow();
    	builder.nextLine();
    	builder.appendRow("pref");
    	builder.nextLine();
    	builder.nextColumn(2);
    	builder.add(groupSelector);
    	builder.appendUnrelatedComponentsGapRow();
    	builder.nextLine();
			buildInputArea(builder, prompt);
			buildOkCancelArea(builder);
			return builder.getPanel();
    }
  }

  private class SaveScreenActionListener extends ScreenActionListener {
    private final SaveScreenDialog dialog;

    public SaveScreenActionListener(SaveScreenDialog dialog) {
      super(sideBar);
      this.dialog = dialog;
    }

    public boolean
    isProposedNameUnique(String proposedName) {
      // Uniqueness is judged against the group in the combo box; a null selection, which happens
      // when no group is eligible, makes every name count as taken. Comparison ignores case, so
      // "Daily" clashes with an existing "daily".
      final ButtonGroupPanel panel = dialog.getSelectedPanel();
      if (null == panel) {
        return false;
      }
      final List<ButtonGroupPanel.ScreenButton> buttons = panel.getButtons();
      for (final ButtonGroupPanel.ScreenButton button : buttons) {
        if (proposedName.equalsIgnoreCase(button.getScreenName())) {
          return false;
        }
      }

      return true;
    }

    public void userClickedOK(String newName) {
      final Iterator<Feature>	iterator = navigator.getContextIterator();
      Feature featureToSave = null;
      Screen userScreen;
      ButtonGroupPanel panelForScreen;
      String group;
      Target target;
      // Only the final element of the context iterator is kept; an empty context leaves
      // featureToSave null.
      while (iterator.hasNext())
        featureToSave = iterator.next();
      // When the context is empty or its last element is not a Screen, nothing is created and a
      // severe message with a stack trace is logged instead.
      if (null != featureToSave &&
          featureToSave instanceof Screen) {
        panelForScreen = dialog.getSelectedPanel();
        group = panelForScreen.getName();
        userScreen = ((Screen)featureToSave).clone(newName, group);
        target = userScreen.getTarget();
        // The target group is made the visible one before navigating, so the clone opens with its
        // own group shown in the side bar.
        if (sideBar.getSelectedButtonGroupPanel() != panelForScreen) {
          sideBar.setSelectedComponent(panelForScreen);
        }
        navigator.navigateToTopLevelTarget(target);
      } else {
        Loggers.USER_INTERFACE.severe("Unable to save a non-Screen feature: " + featureToSave, new Throwable());
      }
    }
  }


}
