/*
 * Declares the navigator contract: access to the default and active solutions, creation of a
 * replacement solution, and notification of listeners through the nested listener type.
 */
package com.melsaro.diagnostics.client.application.navigation;

import com.melsaro.diagnostics.client.application.ApplicationElement;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.common.util.listenable.Listenable;

public interface ApplicationNavigator
extends ApplicationElement, ExternalEnvironment, Listenable<ApplicationNavigator.Listener>
{
	/**
	 * Returns the default solution for this navigator.
	 *
	 * @return the default <code>Solution</code>
	 */
	public Solution getDefaultSolution();


	public Solution getActiveSolution();

	public Solution switchToNewSolution();



	//! Inner Interfaces

	public interface Listener
	{
		/**
		 * In DefaultApplicationNavigator either argument can be null, for example when a started
		 * solution is torn down.
		 */
		public void activeSolutionChanged(final Solution oldSolution, final Solution newSolution);
	}
}
