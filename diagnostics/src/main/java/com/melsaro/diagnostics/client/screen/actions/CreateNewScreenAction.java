package com.melsaro.diagnostics.client.screen.actions;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideToggleButton;
import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.gui.swing.NamePromptDialog;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.screen.ScreenFactory;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * This action displays a list of templated layout choices and asks for a
 * screen name. A new empty screen with the chosen name and layout is then
 * created in the selected group and displayed.
 */
public class CreateNewScreenAction extends AbstractAction implements SolutionElement, ScreenAction {
	private static final String	LAYOUT_TYPE_KEY	= "layout_type";
  private static final String	LAYOUT_TEXT_KEY	= "layout_text";
  private static final String NUM_FEATURES_KEY	= "num_features";

	private final SideBar					sideBar;
  private final IResourceManager resources;
	private final SolutionNavigator	navigator;
  private final ScreenFactory	screenFactory;

  /**
   * Constructor. Sets the action's name, type and icon.
   */
	public CreateNewScreenAction(SideBar sideBar,
															 IResourceManager resources,
															 SolutionNavigator navigator,
															 ScreenFactory screenFactory) {
    super(resources.getString("sidebar.new_item"));
		this.sideBar = sideBar;
    this.resources = resources;
		this.navigator = navigator;
    this.screenFactory = screenFactory;
    putValue(ScreenAction.TYPE_KEY, ScreenAction.CREATE_SCREEN);
		putValue(SMALL_ICON, Icons.CREATE_NEW_SCREEN);
	}

  /**
   * Displays the dialog, grabbing the screen name and layout type details from
   * it.
   */
  public void actionPerformed(ActionEvent actionEvent) {
    // The dialog is built with no listener because the listener needs the dialog itself to read
    // the chosen layout; it is attached after construction.
    final ScreenCreationDialog dialog = new ScreenCreationDialog(navigator.getExternalEnvironment().getFrame(), null);

    final ScreenActionListener listener = new ScreenActionListener(sideBar) {
      public void userClickedOK(String newName) {
        // Both values come from the toggle button last clicked, so a layout must have been
        // selected before OK can yield a result.
        createNewScreen(newName, dialog.getNumberOfSelectedFeatures(), dialog.getLayoutType());
      }
    };

    dialog.setListener(listener);
    dialog.show();
  }

  /**
   * Creates a new empty screen in the selected group and navigates to it.
   *
   * @param screenName the name to be given to the screen
   * @param numFeatures the number of features which the selected layout should support
   * @param layoutType the type of layout which the screen should have
   */
	private void createNewScreen(String screenName, int numFeatures, String layoutType) {
		// The new screen always goes into whichever side bar group is selected when OK is pressed,
		// not when the dialog opened.
		final Screen newScreen = screenFactory.createEmptyScreen(screenName, sideBar.getSelectedButtonGroupPanel().getName(), numFeatures, layoutType);
		final Target screenTarget = newScreen.getTarget();
		navigator.navigateToTopLevelTarget(screenTarget);
	}

  /**
   * Pops up the screen creation dialog asking for the screen name and layout type.
   */
  private class ScreenCreationDialog extends NamePromptDialog {
    private JideToggleButton[] layoutChoices;
    private JideToggleButton selectedButton;

    public ScreenCreationDialog(Frame owner, Listener listener) {
      super( owner,
             resources.getString("sidebar.new_item.dialog.title"),
             resources.getString("sidebar.new_item.dialog.name_label"),
             "",
             resources.getString("sidebar.new_item.name_is_not_unique"),
             resources.getFormattedString("sidebar.new_item.name_is_invalid", new String[] {"]]>"}),
             listener);
    }

    /**
     * Gets the number of features to be included in the selected layout.
     *
     * @return The number of features supported by the specified layout
     */
    public int getNumberOfSelectedFeatures() {
      // Throws if no layout was selected or the action lacks the key; build() clicks the first
      // choice so a selection normally exists.
      Integer numFeatures = (Integer)selectedButton.getAction().getValue(NUM_FEATURES_KEY);
      return numFeatures.intValue();
    }

    /**
     * Gets the type of layout selected by the user.
     *
     * @return The type of the selected layout
     */
    public String getLayoutType() {
      return (String)selectedButton.getAction().getValue(LAYOUT_TYPE_KEY);
    }

    /**
     * Appends components to the input panel.
     */
    protected JPanel build(String prompt) {
      initLayoutChoices();
      final FormLayout layout = new FormLayout("pref, 4dlu, pref ");
      final PanelBuilder builder = new PanelBuilder(layout);
      builder.setDefaultDialogBorder();
      builder.appendRow("pref");
      builder.addLabel(resources.getString("sidebar.new_item.dialog.select_layout"),
                       new CellConstraints().xyw(builder.getColumn(),
                      													   builder.getRow(),
                      													   builder.getColumnCount()));
      builder.appendRelatedComponentsGapRow();
      builder.nextLine();
      // Each choice takes its own row: the toggle button in column 1, its description label in
      // column 3, then a related gap row.
      for (int index = 0; index < layoutChoices.length; index++) {
        JideToggleButton button = layoutChoices[index];
        builder.appendRow("pref");
        builder.nextLine();
        builder.add(button);
        builder.nextColumn(2);
        String text = (String)button.getAction().getValue(LAYOUT_TEXT_KEY);
        builder.addLabel(text);
        builder.appendRelatedComponentsGapRow();
        builder.nextLine();
      }
      buildInputArea(builder, prompt);
      buildOkCancelArea(builder);
      // Preselects the first layout so selectedButton is set before OK; this fails if the
      // resources declare zero layouts.
      layoutChoices[0].doClick();
      return builder.getPanel();
    }

    /**
     * Initializes the layout buttons to display.
     */
    private void initLayoutChoices() {
      // The layout count comes from a resource string; a non-numeric value makes parseInt throw
      // and the dialog cannot be built.
      String layouts = resources.getString("sidebar.new_item.dialog.num_layouts");
      int numLayouts = Integer.parseInt(layouts);
      final ButtonGroup layoutChoicesGroup = new ButtonGroup();
      layoutChoices = new JideToggleButton[numLayouts];
      for (int index = 0; index < numLayouts; index++) {
        // Layouts are read from keys numbered 0 to numLayouts-1, e.g. a count of 3 means layout_0,
        // layout_1 and layout_2 must all exist.
        final String layoutName = resources.getString(new StringBuffer().append("sidebar.new_item.dialog.layout_").append(index).append(".name").toString());
        final String numFeatures = resources.getString(new StringBuffer().append("sidebar.new_item.dialog.layout_").append(index).append(".num_features").toString());
        final String layoutType = resources.getString(new StringBuffer().append("sidebar.new_item.dialog.layout_").append(index).append(".type").toString());
        final AbstractAction action = new AbstractAction() {
          {
            // The layout name serves twice, as a suffix for its description key and as the base
            // name of its icon file.
            putValue(LAYOUT_TEXT_KEY, resources.getString(new StringBuffer().append("sidebar.new_item.dialog.").append(layoutName).toString()));
            putValue(LAYOUT_TYPE_KEY, layoutType);
            // A non-numeric num_features value throws NumberFormatException here.
            putValue(NUM_FEATURES_KEY, new Integer(numFeatures));
            putValue(SMALL_ICON, Icons.loadFromResource(new StringBuffer().append(layoutName).append(".png").toString()));
          }
          public void actionPerformed(ActionEvent actionEvent) {
            // The cast assumes the event source is a JideToggleButton; any other source type
            // throws ClassCastException.
            selectedButton = (JideToggleButton)actionEvent.getSource();
            // Clicking a layout returns focus to the name field so typing can carry on.
            nameField.requestFocus();
          }
        };

        JideToggleButton button = new JideToggleButton(action);
        // Non-focusable so that keyboard focus stays in the name field.
        button.setFocusable(false);
        layoutChoices[index] = button;
        // The ButtonGroup keeps the layout choices mutually exclusive.
        layoutChoicesGroup.add(button);
      }
    }
  }

}
