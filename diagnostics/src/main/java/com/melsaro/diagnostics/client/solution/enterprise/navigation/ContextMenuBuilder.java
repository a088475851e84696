package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.gui.swing.menu.DefaultActionMenuItem;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.enterprise.actions.NavigateToTargetActionFactory;
import com.melsaro.diagnostics.client.solution.navigation.NavigationModifier;
import com.melsaro.diagnostics.client.solution.navigation.NavigationModifier.Placement;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

/**
 * Builds the navigation menu given based on current context.
 * 
 */
public class ContextMenuBuilder implements SolutionElement {

	/**
	 * Built lazily on first use and then cached, so modifiers registered after that point are not
	 * seen.
	 */
	private List<NavigationModifier> navigationModifiers;

	/**
	 * The solution is needed to get the modifiers.
	 */
	private final Solution solution;

	/**
	 * The list of possible target that allow an open in new window option.
	 */
	private static final Set<Target> ALLOW_OPEN_IN_NEW_WINDOW = new HashSet<Target>(1);

	/**
	 * The action factory used to do naviation actions.
	 */
	private NavigateToTargetActionFactory actionFactory;

	// Initialize the constant set
	static {
		// Only the profile screen currently gets an extra "open in new window" item next to its
		// drill-down item.
		ALLOW_OPEN_IN_NEW_WINDOW.add(Target.PROFILE_SCREEN);
	}

	/**
	 * Create an instance of the ContextMenuBuilder class.
	 * 
	 * @param solution to use to access other mcodules inside the system.
	 */
	public ContextMenuBuilder(Solution solution) {
		this.solution = solution;
	}

	/**
	 * Return the default target to navigate to.
	 * 
	 * @param currentScreen Currently active screen.
	 * @param currentFeature Currently active feature, may be null.
	 * 
	 * @return default target to navigate to.
	 */
	public Target getDefaultTarget(Screen currentScreen, Feature currentFeature) {
		// Modifiers come in placement order, so among several that could answer, the earliest
		// placement decides.
		List<NavigationModifier> modifiers = getNavigationModifiers();

		// Process the modifers allow each to potentially determine the default
		// navigation action for the provided screen/feature.
		// The first modifier that returns a target wins.
		for (NavigationModifier modifier : modifiers) {
			Target defaultTarget = modifier.getDefaultTarget(currentScreen, currentFeature);

			if (null != defaultTarget) {
				return defaultTarget;
			}
		}

		// Null means no modifier claimed a default for this screen and feature.
		return null;
	}

	/**
	 * Assemble the context menu from the configured NavigationModifier
	 * instances.
	 * 
	 * @param canNavigateTo list of targets to navigate to.
	 * @param context list of screens in the current stack.
	 * @param currentSelection current selection, may be null.
	 * 
	 * @return popup menu instance, will not be null.
	 */
	public JPopupMenu getNavigationMenu(Target[] canNavigateTo, ContextStack context, Screen.Selection currentSelection) {
		JPopupMenu navigationMenu = new JPopupMenu();

		if (null != canNavigateTo) {
			// Compute basic navigation options. These options do not depend on
			// currently-selected context (other than what the target itself
			// depends of course).
			for (Target target : canNavigateTo) {
				// getActionFactory() resolves and caches the factory, so the direct field use a
				// few lines below relies on this call having run first.
				Action action = getActionFactory().createDrillDownAction(target);
				JMenuItem menuItem = new JMenuItem(action);
				navigationMenu.add(menuItem);

				// Add the open in new window menu item if allowed.
				if (ALLOW_OPEN_IN_NEW_WINDOW.contains(target)) {
					action = actionFactory.createOpenInNewWindowAction(target);
					menuItem = new JMenuItem(action);
					navigationMenu.add(menuItem);
				}
			}
		}

		// Dynamic items are appended after the fixed drill-down items, so those always keep the
		// top positions.
		addDynamicTargets(navigationMenu, context, currentSelection);

		// An empty menu is returned as is. Picking a default would otherwise index item 0 of an
		// empty menu.
		if (0 == navigationMenu.getSubElements().length) {
			return navigationMenu;
		}

		determineDefaultMenuItem(navigationMenu, context, currentSelection);

		return navigationMenu;
	}

	/**
	 * Change an existing menu item into the default menu item.
	 * 
	 * @param navigationMenu The menu to update.
	 * @param context List of screens in the current stack.
	 * @param currentSelection Currently-selected entity, may be null.
	 */
	private void determineDefaultMenuItem(JPopupMenu navigationMenu, ContextStack context, Screen.Selection currentSelection) {
		// -1 means no modifier's default target matched an item. It falls back to the first item.
		int defaultMenuItemIndex = -1;

		Feature topFeature;

		// At this level (main context menu), we don't yet know what the user
		// is trying to navigate to so we just use the current screen/feature
		if (context.isEmpty() == false && null != currentSelection) {
			// Without an active screen or a selection, modifiers are asked for a default with a
			// null feature.
			topFeature = currentSelection.getFeature();
		} else {
			topFeature = null;
		}

		List<NavigationModifier> modifiers = getNavigationModifiers();

		// Every modifier is consulted without stopping at the first match, so a later modifier
		// whose target matches overrides an earlier one.
		for (NavigationModifier curModifier : modifiers) {
			// Get the default nav target for this modifier.
			Target defaultTarget = curModifier.getDefaultTarget((Screen)context.peek(), topFeature);

			if (null != defaultTarget) {
				// Find the corresponding menu item, if any
				for (int ii = 0; ii < navigationMenu.getComponentCount(); ii++) {
					// Components other than JMenuItem, such as separators, are skipped. Only
					// NavigationAction items can be matched to a target.
					if (!(navigationMenu.getComponent(ii) instanceof JMenuItem)) {
						continue;
					}
					Action action = ((JMenuItem)navigationMenu.getComponent(ii)).getAction();

					if (action instanceof NavigateToTargetActionFactory.NavigationAction) {
						if (defaultTarget.equals(((NavigateToTargetActionFactory.NavigationAction)action).getTarget())) {
							defaultMenuItemIndex = ii;
							break;
						}
					}
				}
			}
		}

		if (-1 == defaultMenuItemIndex) {
			// Just make the first item the default
			defaultMenuItemIndex = 0;
		}

		// The item is swapped in place, removed and re-added at the same index, so the default
		// keeps its position but renders bold.
		Action defaultAction = ((JMenuItem)navigationMenu.getComponent(defaultMenuItemIndex)).getAction();
		navigationMenu.remove(defaultMenuItemIndex);

		// Use a special MenuItem class that will render the menu item as bold
		DefaultActionMenuItem defaultMenuItem = new DefaultActionMenuItem(defaultAction);
		navigationMenu.add(defaultMenuItem, defaultMenuItemIndex);

		return;
	}

	/**
	 * Add dynamic navigation targets from the specified modifiers.
	 * 
	 * @param navigationMenu The menu to augement.
	 * @param context The current list of screens in the current stack.
	 * @param currentSelection The currently selected entity, may be null.
	 */
	private void addDynamicTargets(JPopupMenu navigationMenu, ContextStack context,
	    Screen.Selection currentSelection) {
		// na if there isn't a currently active screen - context menu is being
		// shown before the first screen is loaded

		if (context.isEmpty() || null == currentSelection || null == currentSelection.getFeature()) {
			// Nothing is added before the first screen exists or when there is no selected feature
			// to scope entries by.
			return;
		}

		Feature currentFeature = currentSelection.getFeature();
		List<NavigationModifier> menuModifiers = getNavigationModifiers();

		// The modifiers must be called in order so they can determine their
		// placement in the menu relative to other modifiers.
		for (NavigationModifier menuModifier : menuModifiers) {
			// Each modifier sees the menu as left by earlier ones; AbstractMenuModifier, for
			// example, adds a separator only if items already exist.
			menuModifier.modifyMenu(navigationMenu, (Screen)context.peek(), currentFeature);
		}

		return;
	}

	/**
	 * Return a list of navigation modifiers to use.
	 * 
	 * @return list of modifiers to use.
	 */
	private List<NavigationModifier> getNavigationModifiers() {
		if (null == navigationModifiers) {
			// Every component registered as a NavigationModifier is collected from the solution.
			List modifiers = this.solution.getComponentInstancesOfType(ClassLiteral.getClass("com/melsaro/diagnostics/client/solution/navigation/NavigationModifier"));

			// Sort the modifiers overlay order
			navigationModifiers = orderModifiers(modifiers);
		}

		return navigationModifiers;
	}

	/**
	 * Orders the modifiers via their preferred placement. Within a placement,
	 * the modifers have no specified order.
	 * 
	 * @param modifiers The modifiers to order.
	 * 
	 * @return The ordered list of modifiers. Cannot be null.
	 */
	private List<NavigationModifier> orderModifiers(List<NavigationModifier> modifiers) {
		// A TreeMap iterates keys in Placement's natural order, which is what orders the groups.
		Map<Placement, List<NavigationModifier>> orderedModifiers = new TreeMap<Placement, List<NavigationModifier>>();

		// Group modifiers with the same preferred placement
		for (NavigationModifier curModifier : modifiers) {
			Placement placement = curModifier.getPreferredPlacement();

			List<NavigationModifier> placementModifiers = orderedModifiers.get(placement);

			if (null == placementModifiers) {
				// LinkedList keeps modifiers with equal placement in the order the solution
				// returned them.
				placementModifiers = new LinkedList<NavigationModifier>();
				orderedModifiers.put(placement, placementModifiers);
			}

			placementModifiers.add(curModifier);
		}

		// Now go through the (ordered) hash to build an ordered list
		List<NavigationModifier> retVal = new LinkedList<NavigationModifier>();

		for (Map.Entry<Placement, List<NavigationModifier>> entry : orderedModifiers.entrySet()) {
			// Groups are flattened in ascending placement order into a single list.
			retVal.addAll(entry.getValue());
		}

		return retVal;
	}

	/**
	 * Obtain the action factory to use when creating menu items.
	 * 
	 * @return action factory.
	 */
	private NavigateToTargetActionFactory getActionFactory() {
		if (null == actionFactory) {
			Object actionFactoryObject;
			// Looked up once and cached for later menus.
			actionFactoryObject = solution.getComponentInstance(ClassLiteral.getClass("com/melsaro/diagnostics/client/solution/enterprise/actions/NavigateToTargetActionFactory"));

			actionFactory = (NavigateToTargetActionFactory)actionFactoryObject;
		}

		return actionFactory;
	}
}
