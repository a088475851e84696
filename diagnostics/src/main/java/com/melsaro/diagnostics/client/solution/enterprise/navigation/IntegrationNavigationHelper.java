package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;

import java.util.List;
import java.util.Map;

/**
 * Supplies the navigation context and drill targets used when the client runs inside an
 * integration environment.
 */
public interface IntegrationNavigationHelper extends SolutionElement {

	/**
	 * Retrieve the NavigationContext based upon the given parameters.
	 * @param parameters the map of parameters upon which the navigation context should
	 * be based.
	 * @return The navigation context associated with the provided parameters.
	 */
	NavigationContext getNavigationContext(Map<String, String> parameters);

	/**
	 * Entry drill targets are a collection of TargetImpl objects that are appropriate for
	 * given an integration environment.
	 *
	 * @param parameters map of parameters.
	 * @return a collection of entry TargetImpl objects.
	 */
	List<Target> getEntryDrillTargets(Map<String, String> parameters);

	/**
	 * Returns the Top level target (the solution target)
	 * @return The top level solution target.
	 */
	Target getTopLevelTarget();

}
