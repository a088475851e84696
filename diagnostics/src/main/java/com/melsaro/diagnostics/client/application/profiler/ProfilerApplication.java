/*
 * Binds the profiler's Solution and ApplicationNavigator implementations in the application
 * container, then lets the base class register the rest.
 */
package com.melsaro.diagnostics.client.application.profiler;

import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.DefaultApplicationNavigator;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.solution.developer.ProfilerSolution;

public class ProfilerApplication
	extends Application
{
	protected synchronized void registerEverythingElse()
	{
		registerIfNeeded(
						 Solution.class,
						 ProfilerSolution.class);

		registerIfNeeded(
						 ApplicationNavigator.class,
						 DefaultApplicationNavigator.class);

		// Runs after the profiler registrations, so those are in place before the base class
		// registers its own components.
		super.registerEverythingElse();
	}
}
