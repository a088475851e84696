package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.navigation.NavigationModifier;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Template class for {@link NavigationModifier} impls that add menu items based
 * on the currently-selected entity.
 * 
 */
public abstract class AbstractMenuModifier implements NavigationModifier {

	// Resource manager available to subclasses.
	protected final IResourceManager resourceManager;

	/**
	 * Create an instance of the modifier.
	 * 
	 */
	public AbstractMenuModifier(IResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation handles the condition based on the current selection.
	 * 
	 */
	public final void modifyMenu(JPopupMenu menu, Screen currentScreen, Feature currentFeature) {
		// The check runs before any cast, so a wrong feature type fails with a message naming the
		// actual class rather than a ClassCastException.
		if (currentFeature instanceof DiagnosticsFeature == false) {
			throw new IllegalStateException("Unable to determine selected entity - unexpected feature type: "
			    + currentFeature.getClass().getName());
		}

		// Pull current selection from feature state
		if (currentFeature.getFeatureState() instanceof DiagnosticsFeatureState == false) {
			// The feature state is checked separately because a DiagnosticsFeature could still
			// return some other kind of state.
			throw new IllegalStateException("Unable to determine selected entity - unexpected feature state type: "
			    + currentFeature.getFeatureState().getClass().getName());
		}

		DiagnosticsFeatureState diagnosticsFeatureState = (DiagnosticsFeatureState)currentFeature.getFeatureState();
		// A null selection is allowed. In that case the menu is left untouched rather than treated
		// as an error.
		DiagnosticsFeatureSelection selectedEntity = diagnosticsFeatureState.getSelected();

		if (null != selectedEntity) {
			// Hand off to the main flow
			addMenuItems(menu, (DiagnosticsFeature)currentFeature, selectedEntity);
		}

		// The same feature and selection go to both subclass hooks through addMenuItems. Nothing
		// is added when there is no selection.
		return;
	}

	/**
	 * Template method that does the work of adding menu items to the specified
	 * menu.
	 * 
	 * @param menu The menu instance to augment.
	 * @param currentFeature The currently-active feature.
	 * @param selectedEntity The currently-selected entity. The menu items
	 *        handled by this method are scoped based on the entity type and
	 *        identity.
	 */
	private void addMenuItems(JPopupMenu menu, DiagnosticsFeature currentFeature,
	    DiagnosticsFeatureSelection selectedEntity) {
		// The subclass contract forbids null; an empty list is valid and adds neither items nor a
		// separator.
		List<Action> actionList = getMenuItemActions(currentFeature, selectedEntity);

		if (null == actionList) {
			// Failing here keeps the null-return contract from surfacing later as a
			// NullPointerException in the loop.
			throw new IllegalStateException("Null returned from getMenuItemActions()");
		}

		// Add a separator if specified and if there are menu itemss
		if (actionList.isEmpty() == false) {
			// The separator is considered only when this modifier actually contributes items, so
			// an empty list never leaves a trailing separator.
			if (shouldAddSeparator(selectedEntity)) {
				// Only add separator if there are other menu items. Sub class
				// should not need to say if they should be added.
				int menuItemCount = menu.getComponentCount();

				// On an empty menu a separator would become the first entry. This count check
				// keeps subclasses from having to know what earlier modifiers added.
				if (menuItemCount > 0) {
					menu.addSeparator();
				}
			}
		}

		// Add the menu items
		for (Action action : actionList) {
			// Each item is built from the action, so its text, icon and enabled state follow the
			// action.
			JMenuItem menuItem = new JMenuItem(action);
			menu.add(menuItem);
		}

		return;
	}

	/**
	 * Return the list of actions to add to the menu as menu items. If some
	 * actions are desired to be separated from others then extend
	 * {@link #shouldAddSeparator(com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection)}
	 * to conditionally add separator.
	 * 
	 * We don't throw an exception if the returned list is empty - this is left
	 * up to the caller to decide if the menu should be shown without these
	 * actions.
	 * 
	 * @param currentFeature The currently-active feature.
	 * @param selectedEntity The currently-selected entity. The menu items
	 *        handled by this method are scoped based on the entity type and
	 *        identity.
	 * 
	 * @return List of actions to add. Cannot be null.
	 */
	protected abstract List<Action> getMenuItemActions(DiagnosticsFeature currentFeature,
	    DiagnosticsFeatureSelection selectedEntity);

	/**
	 * Indicates if a separator should be added to the menu immediately
	 * preceding the menu items computed by
	 * {@link #getMenuItemActions(com.melsaro.diagnostics.client.feature.DiagnosticsFeature, com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection)}.
	 * Addition of separator is up to the caller to determine - this function
	 * just reads values. Thus no context objects are required.
	 * 
	 * @param selectedEntity The currently-selected entity. The menu items
	 *        handled by this method are scoped based on the entity type and
	 *        identity.
	 * 
	 * @return True to add a separator. Otherwise false.
	 */
	protected abstract boolean shouldAddSeparator(DiagnosticsFeatureSelection selectedEntity);
}
