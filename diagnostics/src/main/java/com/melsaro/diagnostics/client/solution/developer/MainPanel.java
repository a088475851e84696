/*
 * Builds the profiler's main Swing panel, with the toolbar on top and one tab per ProfilerFeature,
 * ordered by priority and then by short title. The constructor first rejects feature arrays in
 * which two features share a navigation target. It then hands itself to the SolutionNavigator and
 * registers a data-source listener. That listener warns about newly dropped events in trial mode
 * and removes the heap breakdown or thread tab depending on the monitored VM's properties and the
 * session's privileges. The nested SolutionNavigator selects the tab for a Target and opens
 * dialogs and call-profile windows. Those of its methods that check mainPanel do nothing until
 * setMainPanel has run, and the MainPanel constructor is what calls it.
 */
package com.melsaro.diagnostics.client.solution.developer;

import com.melsaro.appcritic.io.ProbeStatus;
import com.melsaro.diagnostics.client.application.enterprise.SessionDataWrapper;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.helpers.RecordSelectionDialog;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.about.AboutDialog;
import com.melsaro.diagnostics.client.feature.about.AboutThirdPartyDialog;
import com.melsaro.diagnostics.client.feature.callgraph.CallProfile;
import com.melsaro.diagnostics.client.feature.error.ErrorDialog;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.heapDump.HeapBreakdownPanel;
import com.melsaro.diagnostics.client.feature.memoryUsage.JVMHeapPanel;
import com.melsaro.diagnostics.client.feature.threads.ThreadToolPanel;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.solution.AbstractMainPanel;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.ToolBar;
import com.melsaro.diagnostics.client.solution.formatting.AMTimeRangeFormatter;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MainPanel extends AbstractMainPanel implements SolutionElement {

    /**
     * Also read and switched directly by SolutionNavigator.navigateTo, which selects a feature's
     * view here.
     */
    private JTabbedPane tabbedPane;

    /**
     * Prefix shared by every resource key this class looks up, for example the warning dialog and
     * open-profile dialog texts.
     */
    private static final String KEY_PREFIX = "profiler.main_panel";

    private final SolutionNavigator navigator;
    private DataListener myDataListener;

    /**
     * Same array object the caller passed in, so the in-place sort in the constructor reorders
     * this field and the caller's array too; navigation and dispose walk it in that sorted order.
     */
    private final ProfilerFeature[] features;

    private final HeapBreakdownPanel heapbreakdownPanel;

    private final ThreadToolPanel threadToolPanel;

    private final JVMHeapPanel jvmHeapPanel;

    public MainPanel(ProfilerFeature[] tabbedFeatures, ToolBar toolbar,
                     ExternalEnvironment extEnv,
                     SolutionNavigator navigator,
													   HeapBreakdownPanel heapbreakdownPanel,
													   ThreadToolPanel threadToolPanel,
									   				   final SessionDataWrapper sessionData,
									   				   JVMHeapPanel jvmHeapPanel,
									   				   DataSource dataSource,
		               								   final IResourceManager resourceManager) {

        super(extEnv, toolbar);

        this.features = tabbedFeatures;
        this.heapbreakdownPanel = heapbreakdownPanel;
        this.jvmHeapPanel = jvmHeapPanel;
        this.threadToolPanel = threadToolPanel;
        // Runs before the sort and before any tab exists, so a duplicate target fails construction
        // without touching the UI.
        verifyFeatures();

        this.navigator = navigator;

        /** Add to the UI */
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        setDoubleBuffered(true);

        add(toolbar.getComponent(), BorderLayout.NORTH);

        tabbedPane = new JTabbedPane();
        tabbedPane.setBackground(ColorsAndBorders.BG_GRADIENT_COLOR);
        // Paints the selected tab white and every other tab with the gradient colour, so the
        // active tab stands out; recomputed on each selection change.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                JTabbedPane pane = (JTabbedPane) evt.getSource();

                // Get current tab
                int sel = pane.getSelectedIndex();

                for (int i = 0; i < tabbedPane.getComponentCount(); i++)
                {
                	if (i == sel)
											tabbedPane.setBackgroundAt(i, Color.white);
									else
											tabbedPane.setBackgroundAt(i, ColorsAndBorders.BG_GRADIENT_COLOR);
								}
            }

        });
        // Orders by ascending priority and breaks ties by comparing short titles as strings.
        // Example: (1.0 "Threads"), (2.0 "Heap"), (1.0 "Calls") become Calls, Threads, Heap, which
        // is the tab order added below.
        Arrays.sort(tabbedFeatures, new Comparator<ProfilerFeature>() {
					public int compare(ProfilerFeature a, ProfilerFeature b) {
						int c = Double.compare(a.getPriority(), b.getPriority());
						if (c == 0)
		          return a.getDescription().getShortTitle().compareTo(b.getDescription().getShortTitle());

						return c;
					}
				});
        // Each feature's view becomes the tab component, and navigateTo later finds tabs through
        // that same view object.
        for (ProfilerFeature tf : tabbedFeatures) {
            JComponent component = tf.getView();
            tabbedPane.addTab(tf.getDescription().getShortTitle(), tf.getIcon(), component, tf.getTooltip());
        }

        add(tabbedPane, BorderLayout.CENTER);

        // Make "jumping" work
        navigator.setMainPanel(this);

        // Only the two callbacks below are overridden; any other DataListener events fall through
        // to the adapter.
        myDataListener = new DataListener.Adapter()
        {
            // Running total of dropped events that has already been reported, kept per listener so
            // each dialog shows only the increase. Example: statuses with 120 and then 150 dropped
            // events show 120 and then 30.
            long lastDroppedEventCount = 0;
           
            public void probeStatusChanged(ProbeStatus probeStatus)
            {
                // Only fires in trial mode and only when the count differs from the last one
                // shown, so repeated statuses with the same count do not reopen the dialog.
                if (probeStatus.acTrialMode && probeStatus.numDroppedEvents != lastDroppedEventCount)
                {
                    JOptionPane.showMessageDialog(navigator.getExternalEnvironment().getFrame(),
                            new StringBuffer()
                                .append(resourceManager.getString(KEY_PREFIX + ".warning_dialog.eval")).append("\n")
                                .append(resourceManager.getFormattedString(KEY_PREFIX + ".warning_dialog.dropped_data",
                                            new String[]{NumberFormat.getIntegerInstance().format(probeStatus.numDroppedEvents - lastDroppedEventCount)
                                                }
                                                )).append("\n")
                                .append(resourceManager.getString(KEY_PREFIX + ".warning_dialog.contact")).toString(),
                            resourceManager.getString(KEY_PREFIX + ".warning_dialog.warning"),
                            JOptionPane.WARNING_MESSAGE);
                    // Recorded after the modal dialog closes, so the next status is measured from
                    // this count.
                    lastDroppedEventCount = probeStatus.numDroppedEvents;
                }    
            }
            
            public void dataSourceDescriptionChanged(Properties systemProperties, String description) 
            {
                // A missing VM name is treated as empty, which simply means "not JRockit".
                String vmName = systemProperties.getProperty("java.vm.name");
                vmName = vmName == null ? "" : vmName.toLowerCase();
                
            	boolean isJRockit = vmName.indexOf("jrockit") >= 0;
            	
            	// The heap breakdown tab is removed for a JRockit VM, or when a session exists but
            	// lacks CHANGE_PRIV; a null session keeps the tab unless the VM is JRockit.
            	if (isJRockit || (sessionData != null && !sessionData.hasPrivileges(SessionData.CHANGE_PRIV)))
            	{
            		tabbedPane.remove(heapbreakdownPanel);
            		jvmHeapPanel.updateHelpLabel(false);
            	}
            	
            	// The thread tab survives only if the OS name contains "windows", the VM is not
            	// JRockit, the vendor does not contain "ibm", and "threads.enabled" is present and
            	// not "false" in any case; failing any of these removes it.
            	String threadString = systemProperties.getProperty("threads.enabled");            	      	

            	if (!(     systemProperties.getProperty("os.name").toLowerCase().indexOf("windows") >= 0 
            			&& !isJRockit
            			&& (systemProperties.getProperty("java.vendor").toLowerCase().indexOf("ibm") < 0) 
						&& threadString != null
						&& !threadString.equalsIgnoreCase("false") ))
            	{
 	           		tabbedPane.remove(threadToolPanel);
            		jvmHeapPanel.updateHelpLabel(false);
            	}
           }
        };
        // Registered last, once the tabs this listener removes have been added.
        dataSource.addListener(myDataListener);
    }

		/**
		 * Exports only when the selected tab component is itself a Feature that reports it is
		 * exportable; otherwise nothing happens. ExportException reaches the caller, and the
		 * navigator's wrapper turns it into an error dialog.
		 */
		public void renderCurrentTabbableAsHtml() throws ExportException {
			Component selectedComponent = tabbedPane.getSelectedComponent();
			if (selectedComponent instanceof Feature) {
				Feature selectedFeature = (Feature) selectedComponent;
				if (selectedFeature.isExportable()) {
					selectedFeature.export();
				}
			}
		}

    protected ProfilerFeature[] getFeatures() {
        return features;
    }

    /**
     * Uses equals through indexOf, so targets that are equal but not identical also count as
     * duplicates; an empty feature array passes.
     */
    private void verifyFeatures() {
        ArrayList<Target> knownTargets = new ArrayList<Target>();
        for (ProfilerFeature feature : features) {

            if (-1 != knownTargets.indexOf(feature.getTarget()))
                throw new IllegalArgumentException("Multiple Components registered with the same navigation target: "
                        + feature.getTarget() + ". 2nd component is: " + feature);
            knownTargets.add(feature.getTarget());
        }
    }

    /**
     * Disposes the features in the array's current, sorted order.
     */
    public void dispose() {
        for (ProfilerFeature feature : features) {
            feature.dispose();
        }
    }

    /**
     * Navigation and dialog entry point for the solution; the MainPanel constructor wires it up
     * through setMainPanel.
     */
    public static class SolutionNavigator extends SwingEventListenable<com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator.Listener> implements
            com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator {
        /**
         * Null until setMainPanel runs; the methods that check it return early or null before
         * then.
         */
        private MainPanel mainPanel;
        private final ApplicationNavigator appNavigator;
        private final ExternalEnvironment externalEnv;
        private final ErrorManager errorManager;
        private final IResourceManager resourceManager;

        public SolutionNavigator(ApplicationNavigator applicationNavigator, ErrorManager errorManager,
                                 IResourceManager resourceManager, ExternalEnvironment externalEnv) {
            super(com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator.Listener.class, 1);
            this.appNavigator = applicationNavigator;
            this.errorManager = errorManager;
            this.resourceManager = resourceManager;
            this.externalEnv = externalEnv;

        }

        public void setMainPanel(MainPanel mp) {
            this.mainPanel = mp;
        }

        /**
         * Navigates with a fresh, empty NavigationContext.
         */
        public Feature navigateTo(Target target) {
            return navigateTo(target, new NavigationContext());

        }

        /**
         * Matches targets by identity (==), unlike the equals check in verifyFeatures, and stops
         * at the first match. The context is set on the feature before its view is selected, so
         * the feature already has it when its tab appears.
         */
        public Feature navigateTo(Target target, NavigationContext navContext) {
            if (mainPanel == null)
                return null;

            JComponent jc = null;

            ProfilerFeature navigatedTo = null;
            for (ProfilerFeature feature : mainPanel.getFeatures()) {
                if (feature.getTarget() == target) {
                    feature.setNavigationContext(navContext);
                    jc = feature.getView();
                    navigatedTo = feature;
                    break;
                }
            }
            // No feature owns the target: log a warning and return null instead of throwing.
            if (jc == null) {
                Loggers.USER_INTERFACE.warning("Unknown target: " + target);
                return null;
            }

            mainPanel.tabbedPane.setSelectedComponent(jc);
            // Relayouts the panel after the tab switch.
            mainPanel.validate();

            return navigatedTo;

        }

        /**
         * Not supported by this navigator; callers get an exception.
         */
        public Feature openInNewWindow(Target target) {
            throw new UnsupportedOperationException();
        }

        /**
         * Target history is not tracked here, so top-level and back navigation always throw.
         */
        public Feature navigateToTopLevelTarget(Target target) {
            throw new IllegalStateException("AppCritic doesn't track target navigation!");
        }

        public void navigateToEntryScreen(Map<String, String> solutionParams) {
            throw new UnsupportedOperationException();
        }

        public Feature goBack(Target feature) {
            throw new IllegalStateException("AppCritic doesn't track target navigation!");
        }

        public Iterator<Feature> getContextIterator() {
            throw new IllegalStateException("AppCritic doesn't use DiagnosticsFeatures!");
        }

        /**
         * Creates a new dialog on each call, sized by pack before it is shown.
         */
        public void openAboutDialog() {
            if (mainPanel == null)
                return;
            AboutDialog about = new AboutDialog(externalEnv, resourceManager);
            about.pack();
            about.setVisible(true);
        }

        public void openAboutThirdPartyDialog() {
            if (mainPanel == null)
                return;
            AboutThirdPartyDialog about = new AboutThirdPartyDialog(externalEnv, resourceManager);
            about.pack();
            about.setVisible(true);
        }

        public void openErrorDialog(Exception e) {
            if (mainPanel == null)
                return;
            ErrorDialog error = new ErrorDialog(externalEnv, e);
            error.pack();
            error.setVisible(true);

        }

        /**
         * Opens one call-profile window for the node, with the given instance flag and a fresh
         * XmlUtil and time-range formatter.
         */
        public void openProfileFor(ITreeNode node, boolean instance) {
            if (mainPanel == null)
                return;
            CallProfile profile = new CallProfile(node, instance, errorManager, new XmlUtil(), new AMTimeRangeFormatter(resourceManager));
            profile.showInWindow(externalEnv);
        }

        /**
         * Opens call-profile windows for each root node of the record in the given root list. When
         * there are several, the user first picks which ones; when the lookup returns null,
         * nothing opens.
         */
        public void openProfileForAggregate(IRecord record, RootList rootList) {
            if (mainPanel == null)
                return;
            Set nodes = rootList.getRootNodesFor(record);
            if (null != nodes) {
                // A single root node skips the chooser and goes straight to the window loop.
                if (nodes.size() > 1) {
                    String name = Formatting.justTheName(record.getData().getName());
                    JLabel message =
                      new JLabel( new StringBuffer()
                                    .append("<html><i><center>\"").append(name).append("\"</center></i><p>")
                                    .append(resourceManager.getFormattedString(KEY_PREFIX + ".open_profile_dialog.choose_metnod",
                                                               new String[]{String.valueOf(nodes.size())} ))
                                    .append("</html>").toString(), SwingConstants.CENTER);
                    
                    // The dialog lists records, not nodes, so duplicate records from different
                    // nodes collapse into one row.
                    HashSet records = new HashSet();
                    for (Iterator i=nodes.iterator(); i.hasNext(); ) {
                        records.add(((INode)i.next()).getRecord());
                    }
                    RecordSelectionDialog dialog = new RecordSelectionDialog(resourceManager.getString(KEY_PREFIX + ".open_profile_dialog.name_column"),
                                                                             message,
                                                                             appNavigator,
                                                                             mainPanel.navigator,
                                                                             resourceManager,
                                                                             records);
                    dialog.show();
                    IRecord[] selection = dialog.getSelected();
                    // A null selection means the user cancelled, so no window opens.
                    if (null == selection) return;
                    
                    // The set now holds only the nodes of the chosen records, and these drive the
                    // window loop below.
                    nodes.clear();
                    for (int r = 0; r < selection.length; r++) {
                        nodes.add(selection[r].getNode());
                    }
                }
                
                Iterator i = nodes.iterator();
                // Cascades windows by 10 pixels each. When the offset passes 50 it wraps to -55,
                // so the windows sit at offsets 0, 10, …, 50, then -55, -45, …, 45, and wrap again
                // at 55.
                int xOffset = 0;
                int yOffset = 0;
                while (i.hasNext()) {                    
                    ITreeNode node = (ITreeNode)i.next();
                    if (xOffset > 50) {
                        xOffset = -55;
                        yOffset = -55;
                    }
                    CallProfile profile = new CallProfile(node, false, errorManager, new XmlUtil(), new AMTimeRangeFormatter(resourceManager));
                    profile.showInWindow(externalEnv, xOffset, yOffset);
                    // Each window highlights the node matching the aggregated record's data, so
                    // the chosen method is visible in every profile.
                    profile.selectNodeMatching(record.getData());
                    xOffset += 10;
                    yOffset += 10;
                }
            }
        }

				/**
				 * Export failures are shown in an error dialog instead of being thrown, so callers
				 * of the navigator need no exception handling.
				 */
				public void renderCurrentTabbableAsHtml() {
					try {
						mainPanel.renderCurrentTabbableAsHtml();
					} catch (ExportException e) {
						this.openErrorDialog(e);
					}
				}

        public String getContextDescription() {
            return "";
        }

        public ExternalEnvironment getExternalEnvironment() {
            // Returns the application navigator passed to the constructor, not the externalEnv
            // field used for the dialogs above.
            return this.appNavigator;
        }

    }

}
