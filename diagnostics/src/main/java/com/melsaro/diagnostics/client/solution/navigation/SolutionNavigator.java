package com.melsaro.diagnostics.client.solution.navigation;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.util.listenable.Listenable;

import java.util.Iterator;
import java.util.Map;

/**
 * Central navigation entry point. Listeners are told about forward navigation and back steps.
 */
public interface SolutionNavigator extends SolutionElement, Listenable<SolutionNavigator.Listener> {
	//
	//---------------------------------------
	// Nested Types


	/**
	 * Solution Navigator Listener
	 */
	interface Listener {
	    /**
	     * This method is invoked when a navigation has occurred.
	     *
	     * @param newContext The new context
	     */
	    void navigated(Feature newContext);

	    /**
	     * This method is invoked when user navigates a step back
	     */
	    void goneBack();

	} // end of interface Listener

	//
	//---------------------------------------
	// Accessors

	/**
	 * Return the context (feature) iterator. The iterator is, by default, ordered
	 * from the most recent feature to the oldest feature.
	 *
	 * @return An iterator of features
	 */
	Iterator<Feature> getContextIterator();

	//
	//---------------------------------------
	// Methods

	/**
	 * Navigate to the specified target. If a feature with the specified
	 * target already exists, that feature is activated. Otherwise, a
	 * new feature is created according to the {@link Target} settings.
	 *
	 * @param target The {@link Target} representing the destination
	 *               for this navigation operation.
	 *
	 * @return The feature
	 */
	Feature navigateTo(Target target);

	/**
	 * Navigate to the specified target. If a feature with the specified
	 * target already exists, that feature is activated. Otherwise, a
	 * new feature is created according to the {@link Target} settings.
	 *
	 * @param target The {@link Target} representing the destination
	 * for this navigation operation.
	 * @param navigationContext The context of this navigation operation
	 * 
	 * @return The feature
	 */
	Feature navigateTo(Target target, NavigationContext navigationContext);

	/**
	 * Navigate to the specified target. In this case, the current
	 * {@link Solution} Tab and {@link Feature} View is ignored. Instead,
	 * a new Tab is opened for the new feature {@link com.melsaro.diagnostics.client.feature.view.FeatureView}.
	 *
	 * @param target The {@link Target} representing the destination
	 * for this navigation operation.
	 *
	 * @return The newly-opened feature.
	 */
	Feature openInNewWindow(Target target);

	/**
	 * Navigate to the top-level destination for the specified target. This
	 * causes the {@link Solution} to clear its Feature history and navigate
	 * to the Target destination from a fresh start. This action
	 * is useful for forcing a reset and creating a new frame of reference.
	 *
	 * @param target The {@link Target} representing the destination
	 *               for this navigation operation.
	 *
	 * @return The feature
	 */
	Feature navigateToTopLevelTarget(Target target);

	/**
	 * Tell the application to navigate to the appropriate
	 * {@link com.melsaro.diagnostics.client.feature.Feature}
	 * using the specified parameters. This method is used by the Navigation
	 * Controller to translate parameters into a meaningful {@link Target}.
	 *
	 * @param parameters The external-navigation parameters.
	 */
	void navigateToEntryScreen(Map<String, String> parameters);

	/**
	 * This method is invoked to return to a previously-visited point.
	 * If the feature has been previously open, then it is activated;
	 * otherwise this method has no effect.
	 *
	 * @param origin The target from which the navigation originates
	 *
	 * @return The previously-visited feature, or null if no such
	 *         feature existed.
	 */
	Feature goBack(Target origin);

	/**
	 * Open the call profile dialog for the selected call-tree node.
	 *
	 * @param node A call-tree node to analyze
	 * @param interactive if true then display the error dialog about an invalid call tree, otherwise don't
	 */
	void openProfileFor(ITreeNode node, boolean interactive);

	/**
	 * Open the call profile for the selected record. If more than one
	 * record (aggregate case), then prepare to display by including the
	 * record selector.
	 *
	 * @param selection The record to display in the profile for
	 * @param list      The list of root nodes from which the profile is generated
	 */
	void openProfileForAggregate(IRecord selection, RootList list);

	/** Shows dialog with information about Diagnostics                             */
	void openAboutDialog();

	/** Shows dialog with information about third parties used in the Diagnostics   */
	void openAboutThirdPartyDialog();

	/** renders currently tab-bale as plain HTML */
	void renderCurrentTabbableAsHtml();

	/** Retrieves the external environment of this solution navigator. */
	ExternalEnvironment getExternalEnvironment();
}
