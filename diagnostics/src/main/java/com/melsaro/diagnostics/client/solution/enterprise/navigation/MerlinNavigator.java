/*
 * Drives screen-to-screen navigation for the main panel, keeping a ContextStack of visited
 * features whose top entry is the active screen. The public navigation calls ask the ScreenFactory
 * for a Screen and hand the switch to the Swing thread. There navigateToScreen either returns to
 * an equivalent earlier entry through goBack, or pushes the new screen, moves the listeners onto
 * it, switches the panel view and reports the move through getInputListener. Listeners on the
 * active feature record the user's selection in currentSelection and turn clicks into menus or
 * default drill-downs. getNavigationContext and getAvailableTargets then derive from that
 * selection the context and the target choices for the next screen. setMerlinPanel must be called
 * before any navigation that switches views.
 */
package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.about.AboutDialog;
import com.melsaro.diagnostics.client.feature.about.AboutThirdPartyDialog;
import com.melsaro.diagnostics.client.feature.error.ErrorDialog;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.state.HeatChartFeatureState;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.screen.ScreenFactory;
import com.melsaro.diagnostics.client.screen.ScreenState;
import com.melsaro.diagnostics.client.solution.enterprise.MerlinMainPanel;
import com.melsaro.diagnostics.client.solution.navigation.FeatureDialogBuilder;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.NavigationModifier;
import com.melsaro.diagnostics.client.solution.navigation.ProbeGroupNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.solution.navigation.TreeSummaryNavigationContext;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;

import mercury.picocontainer.Disposable;

public class MerlinNavigator
	   extends SwingEventListenable<SolutionNavigator.Listener> 
	   implements SolutionNavigator, Disposable {

	/**
	 * Returned as the ExternalEnvironment and passed to the about and error dialogs as their owner
	 * navigator.
	 */
	private final ApplicationNavigator applicationNavigator;
	private MerlinMainPanel merlinPanel;
	
	/**
	 * Stack of visited features: its top is the active screen that carries the active listeners,
	 * and it also supplies the top-level feature that holds the deletion listener.
	 */
	private final ContextStack context;
	
	private List<NavigationModifier> navigationModifiers;
	private final ScreenFactory screenFactory;
	/**
	 * Single listener instances that are detached from the old top and attached to the new top
	 * each time the stack changes through navigateToScreen or goBack.
	 */
	private final FeatureState.Listener activeFeatureStateListener;
	private final Feature.Listener activeFeatureListener;

	/**
	 * Latest selection made in the active feature, written by SelectionTracker and the click
	 * handlers and read by getCurrentFeature, getAvailableTargets, getNavigationContext and the
	 * menu builder.
	 */
	private Screen.Selection currentSelection;
	
	/**
	 * Listens for deletion of the top-level screen, and is attached only when that screen is not
	 * read-only.
	 */
	private final Feature.Listener topLevelFeatureListener;
	private final IResourceManager resourceManager;
	private final IntegrationNavigationHelper integrationHelper;
	private final ContextMenuBuilder menuBuilder;
	private final FeatureDialogBuilder dialogBuilder;

	public MerlinNavigator(ApplicationNavigator applicationNavigator,
			               ScreenFactory screenFactory,
			               ContextStack contextHelper,
			               IResourceManager resourceManager,
			               IntegrationNavigationHelper integrationHelper,
			               ContextMenuBuilder menuBuilder,
			               FeatureDialogBuilder dialogBuilder) {
		super((Class<SolutionNavigator.Listener>) ClassLiteral.getClass("com/melsaro/diagnostics/client/solution/navigation/SolutionNavigator$Listener"), 1);
		this.applicationNavigator = applicationNavigator;
		this.screenFactory = screenFactory;
		this.resourceManager = resourceManager;
		this.integrationHelper = integrationHelper;
		this.menuBuilder = menuBuilder;
		this.dialogBuilder = dialogBuilder;
		
		// The inner listener classes read and write this navigator's fields, so each is created
		// once here and reused for every screen.
		this.activeFeatureStateListener = new SelectionTracker();
		this.activeFeatureListener = new ActiveScreenListener();
		this.context = contextHelper;
		
		this.topLevelFeatureListener = new TopLevelScreenListener();
	}

	public void setMerlinPanel(MerlinMainPanel merlinPanel) {
		this.merlinPanel = merlinPanel;
	}
	
	/**
	 * After this, drillDownTo throws IllegalStateException and the dialog openers return without
	 * showing anything, because merlinPanel is null.
	 */
	public void dispose() {
		if ( null != navigationModifiers ) {
			navigationModifiers.clear();
			navigationModifiers = null;
		}
		merlinPanel = null;
		currentSelection = null;
	}
	
	public Iterator<Feature> getContextIterator() {
		return context.getContextIterator();
	}

    public Feature navigateTo(Target target) {
		return navigateTo( target, null );
    }

    public Feature navigateTo(Target target, NavigationContext navContext) {
    	// The parent is the feature holding the current selection, not necessarily the top of the
    	// stack; it is null when the stack is empty or nothing has been selected yet.
    	final Feature current = this.getCurrentFeature();
    	// Only retrieve the navigation context if one was not passed in.
    	if (navContext == null) {
        	navContext = getNavigationContext(current);
    	}
		return navigateTo( target, current, navContext );
    }

	/**
	 * The screen is built synchronously but the switch runs through SwingThreader, so the returned
	 * screen may not yet be on the context stack when this returns. A null from the factory means
	 * no navigation and null is returned, and exceptions during the switch are logged rather than
	 * thrown.
	 */
	private Feature navigateTo(final Target target, final Feature parentFeature, NavigationContext navContext) {
		final Screen newDestination = screenFactory.getScreen(target, parentFeature, navContext);
		if (null != newDestination) {
		    SwingRunnable swingWork = new SwingRunnable() {
		        @Override
                protected void doSwingWork() {
		            try {
		                navigateToScreen(newDestination);
		            } catch (Exception e) {
		                Loggers.USER_INTERFACE.severe(
	                        "Unhandled exception trying to navigate to target: " + target
	                        + "; newDestination: " + newDestination + "; parentFeature: " + parentFeature,
	                        e);
		            }
		        }
		    };
		    SwingThreader.callInSwingThread(swingWork);
		}
		return newDestination;
	}

    public Feature openInNewWindow(Target target) {
    	final Feature currentFeature = getCurrentFeature();
    	final NavigationContext navContext = getNavigationContext(currentFeature);
    	return openInNewWindow( target, currentFeature, navContext );
    }

	/**
	 * Unlike navigateTo, the new screen is activated and shown in a dialog and this method does
	 * not push it on the context stack, so back navigation and the active listeners are left as
	 * they were.
	 */
	private Feature openInNewWindow(final Target target, final Feature parentFeature,
			NavigationContext navContext) {
		final Screen newDestination = screenFactory.getScreen(target, parentFeature, navContext);
		if (null != newDestination) {
		    SwingRunnable swingWork = new SwingRunnable() {
		        @Override
                protected void doSwingWork() {
		            try {
		                newDestination.activate();
		                dialogBuilder.openInDialog(newDestination, FeatureViewType.PRIMARY );
					} catch (Exception e) {
		                Loggers.USER_INTERFACE.severe(
	                        "Unhandled exception trying to navigate to target: " + target
	                        + "; newDestination: " + newDestination + "; parentFeature: " + parentFeature,
	                        e);
					}
		        }
		    };
		    SwingThreader.callInSwingThread(swingWork);
		}
		return newDestination;
	}

	/**
	 * Both a non-empty stack and a recorded selection are required; otherwise there is no parent
	 * for the next navigation.
	 */
	private Feature getCurrentFeature() {
		if ((!context.isEmpty()) && (null != currentSelection) ) {
		     return currentSelection.getFeature();
		}else
		 return null;
	}

	/**
	 * If the top-level feature already has this target, the stack is popped back to it, or it is
	 * returned directly when it is the only entry. If another target is at the top level, the
	 * whole stack is emptied, and an empty stack then leads to a fresh navigation. Example: with
	 * two entries and a top-level feature whose target equals the argument, goBack is called and
	 * no new screen is built.
	 */
	public Feature navigateToTopLevelTarget(Target target) {
	    if (target == null) {
	        throw new NullPointerException();
	    }
	    
		Feature feature = null;
		Feature topLevelFeature = context.getTopLevelFeature();
		if ( null != topLevelFeature ) {
			if ( target.equals(topLevelFeature.getTarget()) ) {
					if ( context.size() > 1 ) {
						feature = goBack(target);
					}else{
						feature = topLevelFeature;
					}
				}else{
					goAllTheWayBack();
				}
		}
		
		if ( context.isEmpty() ) {
			feature = navigateTo(target);			
		}
		return feature;
	}

	/**
	 * The integration helper turns the parameters into one shared navigation context and an
	 * ordered list of drill targets. Any exception inside the try, including the argument checks
	 * in drillDownTo, is logged instead of reaching the caller, while a null map is rejected
	 * before it.
	 */
	public void navigateToEntryScreen(final Map<String, String> solutionParams) {
	    if (null == solutionParams) {
	        throw new IllegalArgumentException("May not pass null params");
	    }
	    try {
	        NavigationContext navigationContext = integrationHelper.getNavigationContext(solutionParams);
	        
	        List navigationTargets = integrationHelper.getEntryDrillTargets(solutionParams);
	        drillDownTo(null, navigationTargets, navigationContext);
	    } catch (Exception ex){
	        Loggers.USER_INTERFACE.severe("Error occured while navigating to the entry screen.", ex);
	    }
	}

	/**
	 * Uses the helper's top-level target, so the stack is reused or cleared exactly as
	 * navigateToTopLevelTarget does.
	 */
	public Feature navigateToDefaultEntryScreen() {
		return navigateToTopLevelTarget(integrationHelper.getTopLevelTarget());
	}

	/**
	 * Precondition: the stack is not empty, since its top is read first, and targets are compared
	 * by reference here. Entries above the destination are popped until one with that target is on
	 * top, which then receives the active listeners and the view. If none matches, the stack ends
	 * empty, the default entry screen is opened instead, and that screen is returned.
	 */
	public synchronized Feature goBack(Target destination) {
		Feature currentFeature = context.peek();
		if (currentFeature.getTarget() == destination) {
			return currentFeature;
		}
		
		// Detaching from the current top before popping leaves the discarded features without this
		// navigator's listeners.
		removeActiveFeatureListeners();
		
		Feature prevFeature = null;
		while (!context.isEmpty()) {
			prevFeature = context.peek();
			if (prevFeature.getTarget() == destination) {
				addActiveFeatureListeners(prevFeature);
				merlinPanel.switchView(prevFeature);
				context.activateCurrentContext();
				break;
			}
			else {
				context.pop();
			}
		}
		
		// goneBack is reported only when an earlier entry was found; otherwise
		// navigateToDefaultEntryScreen performs a fresh navigation.
		if (!context.isEmpty()) {
			getInputListener().goneBack();
		}
		else {
			prevFeature = navigateToDefaultEntryScreen();
		}
		return prevFeature;
	}

	/**
	 * FOR TEST USE ONLY.  Not part of Merlin runtime.
	 * @return The currently active Screen.
	 */
	@TestingMethod
	public Screen getCurrentScreen() {
		return (Screen)context.peek();
	}

	/**
	 * Both listener sets are detached before popping, because the features holding them are found
	 * through the stack and cannot be reached once it is empty. goneBack is reported only when
	 * something was actually popped.
	 */
	private synchronized void goAllTheWayBack() {
		removeActiveFeatureListeners();
		removeTopLevelFeatureListener();
		boolean goneBack = !context.isEmpty();
		while (!context.isEmpty()) {
			context.pop();
		}
		if (goneBack) {
			getInputListener().goneBack();
		}
	}

	private void addActiveFeatureListeners(Feature newActiveFeature) {
		newActiveFeature.addListener(activeFeatureListener);
		newActiveFeature.getFeatureState().addListener(activeFeatureStateListener);
	}

	private void removeActiveFeatureListeners() {
		if ( !context.isEmpty() ) {
			Feature activeFeature = context.peek();
			activeFeature.getFeatureState().removeListener(activeFeatureStateListener);
			activeFeature.removeListener(activeFeatureListener);
		}
	}

	/**
	 * The feature state is cast to ScreenState. removeTopLevelFeatureListener applies the same
	 * read-only test, so adding and removing stay paired.
	 */
	private void addTopLevelFeatureListener(Feature newTopLevelFeature) {
		if (!((ScreenState) newTopLevelFeature.getFeatureState()).isReadOnly()) {
			newTopLevelFeature.addListener(topLevelFeatureListener);
		}
	}

	private void removeTopLevelFeatureListener() {
		Feature topLevelFeature = context.getTopLevelFeature();
		if ( topLevelFeature != null ) {
			if ( !((ScreenState)topLevelFeature.getFeatureState()).isReadOnly() ) {
				topLevelFeature.removeListener(topLevelFeatureListener);
			}
		}
	}

	/**
	 * Dialogs are shown only while a main panel is set, so none appears before setMerlinPanel or
	 * after dispose.
	 */
	public void openAboutDialog() {
		if (merlinPanel == null) {
			return;
		}

		AboutDialog about = new AboutDialog(applicationNavigator, resourceManager);		
		about.pack();
		about.setVisible(true);
	}
	
	public void openAboutThirdPartyDialog() {
		if (merlinPanel == null) {
			return;
		}

		AboutThirdPartyDialog about = new AboutThirdPartyDialog(applicationNavigator, resourceManager);		
		about.pack();
		about.setVisible(true);
	}
	
	/**
	 * Follows the same main-panel rule, so an export failure reported here shows nothing when no
	 * panel is set.
	 */
	public void openErrorDialog(Exception e) {
		if (merlinPanel == null) {
			return;
		}

		ErrorDialog error = new ErrorDialog(applicationNavigator, e);
		error.pack();
		error.setVisible(true);
	}
	
	public void openProfileFor(ITreeNode node, boolean instance) {
		throw new UnsupportedOperationException();	
	}
	
	public void openProfileForAggregate(IRecord record, RootList rootList) {
		Loggers.USER_INTERFACE.severe("No implementation for openProfileForAggregate.", new Exception());
	}
	
	public ExternalEnvironment getExternalEnvironment() {
		return applicationNavigator;
	}

	/**
	 * FOR TEST USE ONLY.  Not part of Merlin runtime.
	 * @param presumedTarget - the Target to test for.
	 */
	@TestingMethod
	public void assertAtTarget(Target presumedTarget) {
		context.assertAtTarget(presumedTarget);
	}

	/**
	 * Exports only the active top of the stack, and only when it reports itself exportable; export
	 * failures go to the error dialog.
	 */
	public void renderCurrentTabbableAsHtml() {
		if (!context.isEmpty()) {
			Feature feature = context.peek();
			if (feature.isExportable()) {
				try {
					feature.export();
				} catch (ExportException e) {
					openErrorDialog(e);
				}
			}
		}
	}

	/**
	 * This watches for changes to feature selection in order to track the semantic selection of elements within a feature.
	 */
	private class SelectionTracker extends FeatureState.Listener.Adapter {
		@Override
		public void selectionChanged(Object selected) {
			// Only Screen.Selection values are kept; any other type leaves the previous selection
			// in place and logs a stack trace.
			if ( selected instanceof Screen.Selection ) {
				currentSelection = (Screen.Selection)selected;
			}
			else {
				Loggers.USER_INTERFACE.severe("Unable to determine available targets: The current selection is not a Screen.Selection!", new Throwable());
			}
		}
	}
	
    /**
     * Turns mouse events on the active feature into navigation: popup triggers open the target
     * menu, and double clicks, or single left clicks on tree summaries, go to a default target.
     */
    private class ActiveScreenListener extends Feature.Listener.Adapter {
    	/**
    	 * Never shown; it only supplies isPopupTrigger, whose answer depends on the event and the
    	 * platform rather than on this menu.
    	 */
    	private final JPopupMenu dummyMenu = new JPopupMenu();
    	
        public ActiveScreenListener() {
        }

        @Override
        public void featureClicked(Object selected, Feature feature, MouseEvent mouseEvent) {
        	if (context.isEmpty()) {
        		// nothing is on the context stack, so there is nothing to navigate from
        		return;
        	}
        	
        	if (null != mouseEvent) {
        		// Every click that carries an event makes the clicked feature the current
        		// selection, even when no menu opens, and getNavigationContext and
        		// getAvailableTargets read it next.
        		currentSelection = new Screen.Selection(feature);

        		// A click on empty space (null selected) and a click inside a summary screen both
        		// skip menus and default navigation.
        		boolean isMenuApplicable = (null != selected);
        		Feature activeFeature = context.peek();
        		boolean isDefaultNavigationApplicable = isDefaultNavigationApplicable(activeFeature, feature);
            	
            	if (isMenuApplicable && isDefaultNavigationApplicable) {
            		if (dummyMenu.isPopupTrigger(mouseEvent)) {
            			JPopupMenu menu = getNavigationMenu(selected);
            			// A null or empty menu is not shown.
            			if ((null != menu) && menu.getComponentCount() > 0) {
            				menu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
            			}
            		} else if ((MouseEvent.BUTTON1 == mouseEvent.getButton())
            				&& (MouseEvent.MOUSE_CLICKED == mouseEvent.getID())
            				&& (selected instanceof TreeSummary)) {
            			// a single click on a TreeSummary node is handled like a double click
	                	this.featureDoubleClicked(selected, feature, mouseEvent);                				
            		}
            	}            		
            }
		}

		/**
		 * mouseEvent must not be null here, unlike in featureClicked. Inside a summary screen the
		 * clicked feature is wrapped in a screen of its own and opened; elsewhere the default
		 * target for the selection is chosen.
		 */
		@Override
		public void featureDoubleClicked(Object selected, Feature feature, MouseEvent mouseEvent) {
        	if (context.isEmpty()) {
        		return;
        	}
        	if (MouseEvent.MOUSE_CLICKED == mouseEvent.getID()) {
	        	currentSelection = new Screen.Selection(feature);
	
	        	Feature activeFeature = context.peek();
	        	// The context is computed after currentSelection is updated, because
	        	// getNavigationContext reads that selection.
	        	NavigationContext navContext = getNavigationContext(feature);
	        	if (isDefaultNavigationApplicable(activeFeature, feature)) {
	        		if (shouldNavigateForSelection(feature, selected)) {
		        		navigateToDefaultTarget(navContext, selected);
	        		}
	        	}
	        	else {
	            	Screen screen = screenFactory.wrapFeatureInScreen(feature, null, navContext);
	            	navigateToScreen(screen);
	        	}
        	}
		}

		/**
		 * A heat-chart selection of a whole probe group does not navigate on double click; any
		 * other non-null selection does.
		 */
		private boolean shouldNavigateForSelection(Feature feature, Object selected) {
			if ((Target.HEAT_CHART.equals(feature.getTarget()) || Target.ORACLE_HEAT_CHART.equals(feature.getTarget())) 
					&& (selected instanceof Summary)
					&& (((Summary)selected).getData() instanceof ProbeGroupData) ) {
				return false;
			}
			return (null != selected);
		}
		
		/**
		 * Returns true unless the active entry is a Screen that is a summary; heat charts, alert
		 * events and metadata management features stay eligible even inside a summary screen.
		 * Example: in a summary screen a HEAT_CHART feature gives true, while a feature with any
		 * other target gives false.
		 */
		private boolean isDefaultNavigationApplicable(Feature screen, Feature feature) {
			boolean defaultNavigationApplicable = true;
    		if (screen instanceof Screen) {
    			Target featureTarget = feature.getTarget();
    			if (featureTarget.equals(Target.HEAT_CHART) || featureTarget.equals(Target.ORACLE_HEAT_CHART)
    					|| featureTarget.equals(Target.ALERT_EVENTS_SCREEN)
    					|| featureTarget.equals(Target.METADATA_MANAGEMENT_SCREEN)) {
    				defaultNavigationApplicable = true; // treat a Heat Chart selection in a more 'detail' sort of way
    			}
    			else {
    				defaultNavigationApplicable = ! ((Screen)screen).isSummary();    				
    			}
    		}
			return defaultNavigationApplicable;
		}
    }

    /**
     * Attached only to a top-level screen that is not read-only, so deleting that screen sends the
     * user to the default entry screen.
     */
    private class TopLevelScreenListener extends Feature.Listener.Adapter {
        @Override
        public void deleted(Feature feature) {
        	// navigate back to the default top-level screen
        	navigateToDefaultEntryScreen();
        }
    }

	/**
	 * Tries in order the profile screen for a tree summary, then the menu builder's default target
	 * for the active screen, then the first entry of getAvailableTargets. Every non-null array
	 * built there has at least one entry, so index 0 is present. The menu default goes through
	 * navigateTo(Target), which recomputes the context instead of using navContext.
	 */
	private void navigateToDefaultTarget(NavigationContext navContext, Object selection) {
		if (selection instanceof TreeSummary) {
			navigateTo(Target.PROFILE_SCREEN, navContext);
		}
		else {
			Feature currentFeature = getCurrentFeature();

			Target defaultMenuTarget = menuBuilder.getDefaultTarget((Screen)context.peek(), currentFeature);
			if (null != defaultMenuTarget) {
				navigateTo(defaultMenuTarget);
			}
			else {
				Target[] canNavigateTo = getAvailableTargets(currentFeature);
				if (null != canNavigateTo) {
					navigateTo(canNavigateTo[0], currentFeature, navContext);
				}
			}
		}
	}
    
	/**
	 * Picks the screens reachable from the last node of the current selection's entity key, chosen
	 * by node type and, for probes and hosts, by the target of the feature holding the selection.
	 * Order matters, because the first entry becomes the fallback default target. Returns null
	 * with no selection, for SQL statements and for unlisted node types.
	 */
	private synchronized Target[] getAvailableTargets(Object userSelection) {
		Target[] available = null;
		if ((!context.isEmpty()) && (null != currentSelection) && (null != currentSelection.getActualSelection())) {
			EntityKey selectedEntityKey = currentSelection.getActualSelection();
			INodeData nodeData = selectedEntityKey.getLast();
			
			if (nodeData instanceof TxnData) {
				available = new Target[]{Target.SERVER_REQUESTS_BREAKDOWN_SCREEN, Target.LAYERS_SCREEN, Target.PORTLETS_BREAKDOWN_SCREEN};
			}
			else if (nodeData instanceof FragmentData) {
				// userSelection is consulted only for fragments.
				if (userSelection instanceof TreeSummary) {
					available = new Target[]{Target.PROFILE_SCREEN};
				} else {
				  available = new Target[]{Target.LAYERS_SCREEN, Target.VERSIONS_SCREEN, Target.OUTBOUND_CALLS_SCREEN};
				}
			}
			else if (nodeData instanceof SqlStatementData) {
				available = null;
			}
			else if (nodeData instanceof FragmentArcData) {
				available = new Target[]{Target.SERVER_REQUESTS_SCREEN};
			}
			else if (nodeData instanceof ProbeData) {
				List targets = new ArrayList();
				// the target of the feature holding the current selection decides the extra targets
				Target target = currentSelection.getFeature().getTarget();
				
				switch (((ProbeData)nodeData).getTypeId()) {
					case 3:
						// SAP R/3 probe
						if (target.equals(Target.HEAT_CHART)) {
							targets.add(Target.SAP_R3_PROBES_SCREEN);
						}
						targets.add(Target.SERVER_REQUESTS_SCREEN);
						targets.add(Target.LOAD_SCREEN);
						targets.add(Target.SAP_R3_PROBE_SUMMARY_SCREEN);
						break;
					case 4:
						// Oracle probe
						if (target.equals(Target.HEAT_CHART)
								|| target.equals(Target.ORACLE_HEAT_CHART)) {
							targets.add(Target.ORACLE_PROBES_SCREEN);
						}
						targets.add(Target.LOAD_SCREEN);
						targets.add(Target.ORACLE_WAIT_SCREEN);
						targets.add(Target.ORACLE_PROBE_SUMMARY_SCREEN);
						break;
					// Example: a probe of another type selected on HEAT_CHART yields
					// VIRTUAL_MACHINES_SCREEN, SERVER_REQUESTS_SCREEN, PROBE_SUMMARY_SCREEN,
					// PORTLETS_SCREEN and LOAD_SCREEN, so VIRTUAL_MACHINES_SCREEN is the fallback
					// default; on any other feature the list starts with SERVER_REQUESTS_SCREEN.
					default:
						if (target.equals(Target.HEAT_CHART)) {
							targets.add(Target.VIRTUAL_MACHINES_SCREEN);
						}
						targets.add(Target.SERVER_REQUESTS_SCREEN);
						targets.add(Target.PROBE_SUMMARY_SCREEN);
						targets.add(Target.PORTLETS_SCREEN);
						targets.add(Target.LOAD_SCREEN);
						break;
				}
				available = (Target[])targets.toArray(new Target[0]);
			}
			else if (nodeData instanceof HostData) {
				List targets = new ArrayList();
				// the target of the feature holding the current selection decides the available targets
				Target target = currentSelection.getFeature().getTarget();
				if (target.equals(Target.HEAT_CHART)) {
					targets.add(Target.HOSTS_SCREEN);
					targets.add(Target.VIRTUAL_MACHINES_SCREEN);
				} else if (target.equals(Target.ORACLE_HEAT_CHART)) {
					targets.add(Target.HOSTS_SCREEN);
					targets.add(Target.ORACLE_PROBES_SCREEN);
				} else {
					targets.add(Target.VIRTUAL_MACHINES_SCREEN);
				}
				available = (Target[])targets.toArray(new Target[0]);				
			}
			else if (nodeData instanceof ProbeGroupData) {
					available = new Target[]{Target.PROBE_GROUP_SUMMARY_SCREEN, Target.VIRTUAL_MACHINES_SCREEN, Target.HOSTS_SCREEN, Target.LOAD_SCREEN};
			}
			else {
				// Unknown node types produce no targets, and this is logged only at debug level.
				Loggers.USER_INTERFACE.debug("No defined targets for nodedata of type " + nodeData.getClass());
			}
		}
		else {
			available = null;
		}
		return available;
	}

	/**
	 * The menu builder receives the targets, which may be null, together with the whole context
	 * stack and the current selection.
	 */
	private JPopupMenu getNavigationMenu(Object selection) {
		Target[] targets = getAvailableTargets(selection);
		return menuBuilder.getNavigationMenu(targets, context, currentSelection);
	}

	/**
	 * The checks run on the calling thread and the drilling runs on the Swing thread. Each target
	 * is built with the previous result as its parent and with the same navigation context, so a
	 * list [A, B] opens A under parentFeature and then B under A. A null parent means the stack is
	 * emptied first.
	 */
	private void drillDownTo(final Feature parentFeature, final List<Target> orderedDrillTargets, final NavigationContext navigationContext) {
	    if (null == merlinPanel) {
	        throw new IllegalStateException("Asking to drill down before we have a main panel.");
	    }
	    if (null == orderedDrillTargets) {
	        throw new IllegalArgumentException("Asking to drill down to null target list.");
	    }
	    if (orderedDrillTargets.isEmpty()) {
	        throw new IllegalArgumentException("Asking to drill down to empty target list.");
	    }
	    if (null == navigationContext) {
	        throw new IllegalArgumentException("Asking to drill down without a navigation context.");
	    }
	    SwingThreader.callInSwingThread(new SwingRunnable() {
	        @Override
            protected void doSwingWork() {
	            if (null == parentFeature) {
	                goAllTheWayBack();
	            }
	            Feature feature = parentFeature;
	            for(Target target : orderedDrillTargets) {
	                feature = navigateTo(target, feature, navigationContext);
	                // Checked only when assertions are enabled; otherwise a null result is passed
	                // on as the parent of the next target.
	                assert feature != null : "Drill-down to " + target.getName() + " failed ";
	            }
	        }
	    });
	}
	
    /**
     * Holds this navigator's lock so it cannot interleave with goBack or goAllTheWayBack. A screen
     * whose target is already on top is ignored, and one matching an earlier entry leads back to
     * that entry instead of being pushed. Otherwise the new screen takes the active listeners, is
     * pushed, shown and reported.
     */
    private void navigateToScreen(Screen newDestination) {
		synchronized(this) {
			if (!context.isEmpty()) {
				Feature currentFeature = context.peek();
				if (newDestination.getTarget() == currentFeature.getTarget()) {
					return; // already there!
				}
				
				Feature equivalentFeature = getEquivalentParent(newDestination);
				if ( equivalentFeature != null ) {
					goBack((equivalentFeature).getTarget());
					return;
				}
				
				removeActiveFeatureListeners();
			}
			else {
				// An empty stack means the new screen becomes the top-level one, so it also gets
				// the deletion listener.
				addTopLevelFeatureListener(newDestination);
			}
			
			addActiveFeatureListeners(newDestination);
			context.push(newDestination);
			merlinPanel.switchView(newDestination);
			getInputListener().navigated(newDestination);
		}
	}
	
	/**
	 * Precondition: the stack is not empty, as its top is read first. When an earlier screen
	 * matches through its single child, the wrapping screen is returned and goBack then uses that
	 * screen's target; for example, a screen whose only child is HEAT_CHART matches a new
	 * HEAT_CHART destination. The first match in the stack iterator's order wins.
	 */
	private Feature getEquivalentParent(Screen newDestination) {
		Iterator contextIterator = context.getContextIterator();
		Target newTarget = newDestination.getTarget();
		if ( context.peek().getTarget().equals(newTarget) ){
			return null;
		}
		
		// a previous feature is equivalent if it has the new target or is a screen whose single child has it
		while (contextIterator.hasNext()) {
			Feature nextFeature = (Feature)contextIterator.next();
			Target aPrevTarget = nextFeature.getTarget();
			if (newTarget.equals(aPrevTarget)) {
				return nextFeature;
			}
			else if (nextFeature instanceof Screen) {
				Screen nextScreen = (Screen)nextFeature;
				
				if (nextScreen.getNumberOfFeatures() == 1) {
					Iterator nextChildIterator = nextScreen.getFeatures();
					while (nextChildIterator.hasNext()) {
						Feature nextChild = (Feature)nextChildIterator.next();
						Target nextChildTarget = nextChild.getTarget();
						if (newTarget.equals(nextChildTarget)) {
							return nextFeature;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Never returns null: with no selection, no parent, or a parent whose state is not a
	 * DiagnosticsFeatureState, an empty NavigationContext is returned. Otherwise the branches
	 * below are tried in order and the first match decides, and several throw
	 * IllegalStateException when the selection path lacks the node they need. The stack must not
	 * be empty, since its top is cast to Screen.
	 */
	private NavigationContext getNavigationContext(Feature parentFeature) {
		NavigationContext navContext = null;
		if( (currentSelection != null) && (parentFeature != null) && (parentFeature.getFeatureState() instanceof DiagnosticsFeatureState) ) {
			EntityKey selection = currentSelection.getActualSelection();
			Screen parentScreen = (Screen)context.peek();
			DiagnosticsFeatureState parentFeatureState = (DiagnosticsFeatureState)parentFeature.getFeatureState();

			// Virtual machines or hosts inside a probe summary screen take the probe from the
			// feature's data context, not from the selection.
			if ( (parentFeature.getTarget().equals(Target.VIRTUAL_MACHINES) || parentFeature.getTarget().equals(Target.HOSTS))
				  && 
				 (parentScreen.getTarget().equals(Target.PROBE_SUMMARY_SCREEN) 
				  || parentScreen.getTarget().equals(Target.SAP_R3_PROBE_SUMMARY_SCREEN)
				  || parentScreen.getTarget().equals(Target.ORACLE_PROBE_SUMMARY_SCREEN)) ) {
						
				// we are in a summary screen context, but drilled on a probe, so find the ProbeData to navigate with.
				INodeData selectedData = EntityKeyHelper.getDataOfType(ClassLiteral.getClass("com/melsaro/diagnostics/common/data/graph/node/ProbeData"), parentFeatureState.getFeatureDataContext().getNodeDataList());
				if (null == selectedData) {
					throw new IllegalStateException("No ProbeData found for drill down :; parentFeature == " + parentFeature + "; parentScreen == " + parentScreen.getTarget().getName() + ".");
				}
				navContext = new ProbeGroupNavigationContext(selectedData, parentFeatureState.getProbeGroup());
			}
			else if ( parentFeature.getTarget().isProbe()  && !parentScreen.isSummary()) {
				ProbeGroupData probeGroupData = (ProbeGroupData) EntityKeyHelper.getDataOfType(ClassLiteral.getClass("com/melsaro/diagnostics/common/data/graph/node/ProbeGroupData"), selection);
				if (null == probeGroupData) {
					throw new IllegalStateException("The following selection on the Virtual Machines screen did not contain a ProbeGroupData node in its path: " + selection);
				}
				INodeData selectedData = (selection == null) ? null : selection.getLast();
				navContext = new ProbeGroupNavigationContext(selectedData, probeGroupData);
			}
			else if (parentFeatureState.getSelectedTreeSummary() != null) {
				navContext = new TreeSummaryNavigationContext(parentFeatureState.getSelectedTreeSummary());        				
			}
			else if ( null != selection 
					  && (selection).getLast() instanceof FragmentData
					  && !parentScreen.isSummary() ) {
				ProbeGroupData probeGroupData = (ProbeGroupData) EntityKeyHelper.getDataOfType(ClassLiteral.getClass("com/melsaro/diagnostics/common/data/graph/node/ProbeGroupData"), selection);
				if (null == probeGroupData) {
					throw new IllegalStateException("The following selection on the Server Requests screen did not contain a ProbeGroupData node in its path: " + selection);
				}
				navContext = new ProbeGroupNavigationContext(null, probeGroupData);
			}
			else if ( parentFeature.getTarget().equals(Target.HEAT_CHART) || parentFeature.getTarget().equals(Target.ORACLE_HEAT_CHART) ) {
				ProbeGroupData probeGroup = ((HeatChartFeatureState)parentFeatureState).getSelectedProbeGroup();
				INodeData selectedData = (selection == null) ? null : selection.getLast();
				navContext = new ProbeGroupNavigationContext(selectedData, probeGroup);        				
			}
			else if (parentFeature.getTarget().equals(Target.HOSTS) && !parentScreen.isSummary() && selection != null && selection.getLast() instanceof HostData) {
				HostData hostData = (HostData)selection.getLast();
				navContext = new ProbeGroupNavigationContext(hostData, parentFeatureState.getProbeGroup());
			}
			else if (null != selection) {
				// Metadata management and alert events get a probe group context when the path
				// holds a probe group, otherwise a plain context on the last node; other targets
				// fall through to the fallback below.
				if (parentFeature.getTarget().equals(Target.METADATA_MANAGEMENT_SCREEN) || parentFeature.getTarget().equals(Target.ALERT_EVENTS_SCREEN)) {
					ProbeGroupData probeGroupData = (ProbeGroupData) EntityKeyHelper.getDataOfType(ClassLiteral.getClass("com/melsaro/diagnostics/common/data/graph/node/ProbeGroupData"), selection);
					
					if (null != probeGroupData) {
						navContext = new ProbeGroupNavigationContext(selection.getLast(), probeGroupData);
					}
					if (navContext == null) {
						navContext = new NavigationContext(selection.getLast());
					}
				}
			}
			// Fallback: a specific probe group on the parent still narrows the next screen, while
			// ALL_PROBE_GROUPS does not.
			if ((null == navContext) && (parentFeatureState.getProbeGroup() != null) && 
					!parentFeatureState.getProbeGroup().equals(DiagnosticsFeatureState.ALL_PROBE_GROUPS)) {
				navContext = new ProbeGroupNavigationContext(null, parentFeatureState.getProbeGroup());
			}
		}
		if (null == navContext) {
			return new NavigationContext();
		}
		return navContext;
	}
}
