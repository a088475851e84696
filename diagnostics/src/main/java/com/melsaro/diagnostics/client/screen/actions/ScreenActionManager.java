package com.melsaro.diagnostics.client.screen.actions;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

/**
 * Convenience object for obtaining instances of the available screen actions.
 * Makes it possible to get an action based on a unique name for that screen
 * action.
 */
public class ScreenActionManager implements SolutionElement {
	private final ScreenAction[]					actions;
	private final SideBar									sideBar;
	private final ExternalEnvironment			externalEnvironment;
	private final IResourceManager				resources;

  /**
   * Constructor.
   *
   * @param actions
   * @param sideBar
   * @param externalEnvironment
   * @param resources
   */
	public ScreenActionManager(ScreenAction[]				actions,
                   						 SideBar								sideBar,
                   						 ExternalEnvironment		externalEnvironment,
                   						 IResourceManager				resources) {
		this.actions = actions;
		this.sideBar = sideBar;
		this.externalEnvironment = externalEnvironment;
		this.resources = resources;
	}

	public ScreenAction getAction(String type) {
    for (final ScreenAction action : actions) {
      // Throws NullPointerException if an action lacks a TYPE_KEY value; returns the first match
      // when types repeat, or null when none match.
      if (action.getValue(ScreenAction.TYPE_KEY).equals(type)) {
        return action;
      }
    }
    return null;
	}

	/**
	 * Creates a {@link DeleteScreenAction} with the known resource bundle, external
	 * environment, and for the specified screen.
	 *
   * @param screen the {@link Screen} to which the new action will pertain
	 * @return a new DeleteScreenAction for the specified <code>Screen</code>
	 */
	public DeleteScreenAction createDeleteScreenAction(Screen screen) {
		// A fresh action is made for each screen, since the screen is fixed at construction.
		return new DeleteScreenAction(screen, resources, externalEnvironment);
	}

	/**
   * Creates a new {@link RenameScreenAction} with the known side bar and resource bundle.
   *
   * @param screen the {@link Screen} to which the new action will apply.
	 * @return a new RenameScreenAction for the specified <code>Screen</code>
	 */
	public RenameScreenAction createRenameScreenAction(Screen screen) {
		return new RenameScreenAction(screen, resources, sideBar);
	}
}
