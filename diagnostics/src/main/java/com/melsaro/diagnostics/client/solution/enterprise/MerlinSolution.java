/*
 * Sets up the enterprise diagnostics solution: it registers components chosen by a "flavor"
 * parameter, builds the sidebar menus and groups, checks the client version against the server
 * once, and runs one navigation driven by parameters. setParameters stores the parameters and
 * listens for a data connection, and started() fetches shared components and builds the sidebar.
 * Both paths call updateSolutionState, which acts only once both have happened, and only the first
 * time. That step applies the group-by, time frame and flavor on the Swing thread, then polls
 * every 300 ms until screens are retrieved before it navigates to the entry screen. dispose clears
 * screenFactory, which ends any pending poll.
 */
package com.melsaro.diagnostics.client.solution.enterprise;

import com.jidesoft.swing.JidePopupMenu;
import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.Resources;
import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.component.alertevents.AlertEventRetriever;
import com.melsaro.diagnostics.client.component.metadata.MetaDataActionFactory;
import com.melsaro.diagnostics.client.component.metricfilter.MetricFilter;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataLocation;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.feature.FeatureDataHandleFactory;
import com.melsaro.diagnostics.client.feature.FeatureFactory;
import com.melsaro.diagnostics.client.feature.debuggingSupport.DebugSupportContainer;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.reporting.EnterpriseFeatureExporter;
import com.melsaro.diagnostics.client.reporting.FeatureExporter;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.ScreenFactory;
import com.melsaro.diagnostics.client.screen.actions.CreateNewScreenAction;
import com.melsaro.diagnostics.client.screen.actions.SaveCurrentScreenAction;
import com.melsaro.diagnostics.client.screen.actions.ScreenAction;
import com.melsaro.diagnostics.client.screen.actions.ScreenActionManager;
import com.melsaro.diagnostics.client.screen.actions.ViewSourceCurrentScreenAction;
import com.melsaro.diagnostics.client.solution.AbstractMainPanel;
import com.melsaro.diagnostics.client.solution.DataLocationConnector;
import com.melsaro.diagnostics.client.solution.SingleSolutionPanel;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.ToolBar;
import com.melsaro.diagnostics.client.solution.enterprise.actions.AboutAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.AboutThirdPartyAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.AlertsAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.HelpAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.NavigateToTargetActionFactory;
import com.melsaro.diagnostics.client.solution.enterprise.actions.NewSideBarGroupAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.NoHelpAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.StandAloneHelpAction;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.ContextMenuBuilder;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.ContextStack;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.DrillToProfilerHelper;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.DrillToProfilerMenuModifier;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.LayerNavigationModifier;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.MerlinNavigator;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.MetadataMenuModifier;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.ThresholdViolationMenuModifier;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.ViewSqlMenuModifier;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.integrations.ADIntegrationHelper;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.integrations.AMIntegrationHelper;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.integrations.NoIntegrationHelper;
import com.melsaro.diagnostics.client.solution.formatting.ADTimeRangeFormatter;
import com.melsaro.diagnostics.client.solution.formatting.AMTimeRangeFormatter;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.client.solution.localization.LocaleHelper;
import com.melsaro.diagnostics.client.solution.navigation.FeatureDialogBuilder;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.Version;

import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class MerlinSolution extends Solution {

    /**
     * Read in started() and used by verifyVersions and stop() to attach and detach the
     * version-check listener.
     */
    private DataSource dataSource;
    /**
     * One-shot version-check listener; it is non-null only between verifyVersions and the first
     * description event, or until stop() removes it.
     */
    private DataListener dataListener;
    /**
     * Held in a field so the anonymous listener can remove itself after its first connected or
     * failed callback.
     */
    private DataLocationConnector.Listener dataLocationConnectionListener;
    /**
     * Keys read by this class are "runId", "timeFrame", "flavor" and "group_by"; a missing key
     * yields null.
     */
    private HashMap<String, String> solutionParams;    
    /**
     * Cleared on the first pass through updateSolutionState so the initial navigation is scheduled
     * at most once.
     */
    private boolean doInitialNavigation = true;
    /**
     * Count of system groups added from resources; configureUserSideBarGroup compares the sidebar
     * tab count against it.
     */
    private int numDefaultGroups = 0;

    private ContextStack contextStack;
    private ScreenFactory screenFactory;
    private SolutionNavigator navigator;

    public MerlinSolution(Application application) {
        super(application);
    }

    /**
     * Must run before registerEverythingElse, which reads the flavor from solutionParams without a
     * null check.
     */
    public void setParameters(final HashMap<String, String> solutionParams) {        
        this.solutionParams = solutionParams;
        // The listener is assigned before it is added so that each callback can reference the
        // field and unregister itself, making it fire for at most one connection outcome.
        dataLocationConnectionListener = new DataLocationConnector.Listener() {
            public void connected(DataLocation dataLocation, DataSource dataSource) {
                dataLocationConnector.removeListener(dataLocationConnectionListener);
                // Does nothing if the solution has not started yet; started() calls
                // updateSolutionState itself to cover that order.
                updateSolutionState();
            }

            public void connectionFailed(DataLocation dataLocation, Exception error) {
                dataLocationConnector.removeListener(dataLocationConnectionListener);
            }
        };

        dataLocationConnector.addListener(dataLocationConnectionListener);
    }

    protected String getResourcePrefix() {
        return "enterprise";
    }

    /**
     * Synchronized because it can be reached both from the connection callback and from started();
     * it proceeds only once the solution is started and parameters are set.
     */
    private synchronized void updateSolutionState() {

        if (!isStarted()) {
            return;
        }

        if (null == solutionParams) {
            return;
        }

        if (doInitialNavigation) {

            // The flag is cleared before the Swing work is queued, so a second call arriving while
            // that work is pending does nothing.
            doInitialNavigation = false;

            SwingRunnable swingWork = new SwingRunnable() {
                @Override
                protected void doSwingWork() {
                    // Runs on the Swing thread, so the parameter map is read at execution time
                    // rather than when the work was scheduled.
                    String runId = solutionParams.get("runId");
                    String timeFrame = solutionParams.get("timeFrame");
                    String flavor = solutionParams.get("flavor");
                    String groupBy = solutionParams.get("group_by");

                    SolutionState solnState = getComponentInstance(SolutionState.class);

                    if (null != solnState) {

                        GroupBy currentGroupBy = solnState.getGroupBy();
                        // The group-by is built from the "group_by" value together with the run
                        // id.
                        GroupBy newGroupBy = GroupBy.createGroupBy(groupBy, runId);
                        // A different group by is rejected here; the exception escapes
                        // doSwingWork on the Swing thread, so the navigation below is not reached
                        // when it fires.
                        if (null != currentGroupBy && !currentGroupBy.equals(newGroupBy)) {
                            String message = "Ignoring request to change group by for an existing solution. Current group by == '" + currentGroupBy + "', New group by == '" + runId + "'.";
                            Loggers.USER_INTERFACE.severe(message);
                            throw new IllegalStateException(message);
                        }

                        // The state change is skipped when no SolutionState is registered, but
                        // navigation below still proceeds.
                        solnState.changeState(newGroupBy, timeFrame, flavor);
                    }

                    waitForScreensThenNavigate();
                }
            };

            SwingThreader.callInSwingThread(swingWork);
            return;
        }
    }

    @Override
    protected synchronized void registerEverythingElse() {
        registerIfNeeded(LocaleHelper.class, LocaleHelper.getHelperForLocale());
        registerIfNeeded(AbstractMainPanel.class, MerlinMainPanel.class);
        registerIfNeeded(FeatureFactory.class);
        registerIfNeeded(SolutionNavigator.class, MerlinNavigator.class);
        registerIfNeeded(SolutionState.class);
        registerIfNeeded(AlertEventRetriever.class);
        registerIfNeeded(SideBar.class);
        registerIfNeeded(DataHandleFactory.class, FeatureDataHandleFactory.class);
        registerIfNeeded(ContextStack.class);

        String flavor = solutionParams.get("flavor");

        Class helpActionClass;
        Class timeRangeFormatterClass;
        Class integrationHelperClass;

        // AM gives no help, the AM formatter and the AM integration; LR or PC give standalone
        // help, the AD formatter and the AD integration; any other value, including null, gives
        // standalone help, the AM formatter and no integration. equals is called on the constant,
        // so a null flavor reaches the last branch.
        if (GroupBy.Flavor.AM.getName().equals(flavor)) {
            helpActionClass = NoHelpAction.class;
            timeRangeFormatterClass = AMTimeRangeFormatter.class;
            integrationHelperClass = AMIntegrationHelper.class;
        } else if ((GroupBy.Flavor.LR.getName().equals(flavor)) || (GroupBy.Flavor.PC.getName().equals(flavor))) {
            helpActionClass = StandAloneHelpAction.class;
            timeRangeFormatterClass = ADTimeRangeFormatter.class;
            integrationHelperClass = ADIntegrationHelper.class;
        } else {
            helpActionClass = StandAloneHelpAction.class;
            timeRangeFormatterClass = AMTimeRangeFormatter.class;
            integrationHelperClass = NoIntegrationHelper.class;
        }

        registerIfNeeded(HelpAction.class, helpActionClass);
        registerIfNeeded(AboutAction.class);
        registerIfNeeded(AboutThirdPartyAction.class);
        registerIfNeeded(TimeRangeFormatter.class, timeRangeFormatterClass);
        // The integration helper is registered under its own concrete class rather than under an
        // interface key.
        registerIfNeeded(integrationHelperClass);       
        registerIfNeeded(AlertsAction.class);
        registerIfNeeded(ToolBar.class, MerlinToolBar.class);
        registerIfNeeded(NavigateToTargetActionFactory.class);
        registerIfNeeded(DrillToProfilerHelper.class);
        registerIfNeeded(FeatureDialogBuilder.class);
        registerIfNeeded(ContextMenuBuilder.class);
        registerIfNeeded(LayerNavigationModifier.class);
        registerIfNeeded(DrillToProfilerMenuModifier.class);
        registerIfNeeded(ViewSqlMenuModifier.class);        
        registerIfNeeded(MetaDataActionFactory.class);
        registerIfNeeded(MetadataMenuModifier.class);
        registerIfNeeded(ThresholdViolationMenuModifier.class);
        registerIfNeeded(FeatureExporter.class, EnterpriseFeatureExporter.class);
        registerIfNeeded(ScreenFactory.class);
        registerIfNeeded(SaveCurrentScreenAction.class);
        registerIfNeeded(NewSideBarGroupAction.class);
        registerIfNeeded(CreateNewScreenAction.class);
        registerIfNeeded(ScreenActionManager.class);
        registerIfNeeded(MetricFilter.class);
        registerIfNeeded(XmlUtil.class);

        // debugging helpers are only registered when assertions are enabled
        if (getClass().desiredAssertionStatus()) {
            // configureDefaultSideBarMenu adds the view-source action only when the action manager
            // returns one for it.
            registerIfNeeded(ViewSourceCurrentScreenAction.class);
            registerIfNeeded(DebugSupportContainer.class);
        }

        super.registerEverythingElse();
    }

    /**
     * Always reports success; no work is done here.
     */
    public boolean initialize() {
        return true;
    }

    @Override
    public synchronized void stop() {
        if (null != dataListener && null != dataSource) {
            dataSource.removeListener(dataListener);
            dataListener = null;
        }

        super.stop();
    }

    @Override
    public synchronized void dispose() {
        // Both fields are set only by started() and waitForScreensThenNavigate(); each is disposed
        // only if it was set. Clearing screenFactory also makes any
        // pending SwingWaiter stop polling.
        if (null != contextStack) {
            contextStack.dispose();
        }
        contextStack = null;

        if (null != screenFactory) {
            screenFactory.dispose();
        }
        screenFactory = null;

        super.dispose();
    }

    @Override
    protected void started() {
        // These components are used in a fairly universal way within this class.
        dataSource = getComponentInstance(DataSource.class);
        contextStack = getComponentInstance(ContextStack.class);
        navigator = getComponentInstance(SolutionNavigator.class);

        // Navigation depends on this component, so startup fails immediately rather than later on
        // the Swing thread.
        if (null == navigator) {
            throw new IllegalStateException("Must be able to access a " + SolutionNavigator.class.getName());
        }

        verifyVersions();
        configureDefaultSideBarMenu();
        configureDefaultSideBarGroups();
        // Make sure the main panel is instantiated.
        getComponentInstance(AbstractMainPanel.class);

        // Covers the case where parameters and the connection arrived before startup finished.
        updateSolutionState();
    }

    /**
     * Adds one system group per key listed in the resource "sidebar.group.default_groups", and
     * counts each one in numDefaultGroups.
     */
    private void configureDefaultSideBarGroups() {
        ScreenActionManager actionManager = getComponentInstance(ScreenActionManager.class);
        ScreenAction newGroupAction = actionManager.getAction("CREATE_GROUP");

        // create the default buttons groups
        JPopupMenu defaultGroupsMenu = new JidePopupMenu();
        // The same popup menu instance, holding only the create-group action, is handed to every
        // default group.
        defaultGroupsMenu.add(newGroupAction);

        SideBar sideBar = getComponentInstance(SideBar.class);

        // get all the default sidebar group names       
        String groupNames = resourceManager.getString("sidebar.group.default_groups");

        // Both comma and space are delimiters, so "screens, alerts" yields the two keys "screens"
        // and "alerts", and repeated delimiters produce no empty keys.
        StringTokenizer st = new StringTokenizer(groupNames, ", ");
        while (st.hasMoreTokens()) {
            String groupKey = st.nextToken();

            // get the group name      
            String groupName = resourceManager.getString(groupKey);

            // get the group icon
            String iconName = resourceManager.getString(groupKey + ".icon");
            ImageIcon icon = null;

            if (iconName != null) {
                icon = Icons.loadFromResource(iconName);
            }

            // Falls back to the default group icon when no icon name is configured or the named
            // icon fails to load.
            if (icon == null) {
                icon = Icons.DEFAULT_SCREENS_GROUP;
            }

            sideBar.addSystemViewsGroupPanel(groupName, icon, defaultGroupsMenu);
            numDefaultGroups++;
        }
    }

    /**
     * Menu order is save, optional view source, create screen, a separator, then create group.
     */
    private void configureDefaultSideBarMenu() {
        JPopupMenu defaultPanelContextMenu = new JidePopupMenu();

        ScreenActionManager actionManager = getComponentInstance(ScreenActionManager.class);
        ScreenAction saveScreenAction = actionManager.getAction("SAVE_SCREEN");
        ScreenAction viewSourceScreenAction = actionManager.getAction("VIEW_SOURCE_SCREEN");
        ScreenAction newScreenAction = actionManager.getAction("CREATE_SCREEN");
        ScreenAction newGroupAction = actionManager.getAction("CREATE_GROUP");

        defaultPanelContextMenu.add(saveScreenAction);
        if (viewSourceScreenAction != null) {
            defaultPanelContextMenu.add(viewSourceScreenAction);
        }
        defaultPanelContextMenu.add(newScreenAction);
        defaultPanelContextMenu.addSeparator();
        defaultPanelContextMenu.add(newGroupAction);

        SideBar sideBar = getComponentInstance(SideBar.class);
        sideBar.setDefaultPanelContextMenu(defaultPanelContextMenu);
    }

    /**
     * Called only after screens have been retrieved. With 3 default groups, a tab count of 3 adds
     * the "my views" group, while a count of 4 means another group already exists and nothing is
     * added.
     */
    private void configureUserSideBarGroup() {
        SideBar sideBar = getComponentInstance(SideBar.class);

        // if only the default groups exist, add the button group for the user views
        if (sideBar.getTabCount() == numDefaultGroups) {
            String groupName = resourceManager.getString("sidebar.group.my_views");
            sideBar.addUserViewsButtonGroupPanel(groupName, Icons.USER_SCREENS_GROUP, null);
        }
    }

    /**
     * Skipped entirely for development client builds. Otherwise the listener compares versions on
     * the first description event and then removes itself.
     */
    private void verifyVersions() {
        if (!Version.isDevelopmentVersion()) {
            dataListener = new DataListener.Adapter() {
                public void dataSourceDescriptionChanged(Properties serverProperties, String description) {
                    // A server that omits its version property is treated as "Development", which
                    // skips the comparison.
                    final String serverVersion = serverProperties.getProperty(Version.class.getName(), "Development");
                    final String clientVersion = Version.getVersion();

                    // If the server reports a development version do not
                    // try to validate the version number.
                    if (!serverVersion.equals("Development")) {

                        // if the versions don't match, report whether the
                        // server is newer or older than the client.
                        final boolean versionsMatch = serverVersion.equals(clientVersion);
                        if (!versionsMatch) {

                            int[] clientVersionNums = Version.getVersionNumbers(clientVersion);
                            int[] serverVersionNums = Version.getVersionNumbers(serverVersion);
                            boolean serverIsNewer = true;

                            if (clientVersionNums[0] != serverVersionNums[0]) {
                                serverIsNewer = clientVersionNums[0] < serverVersionNums[0];
                            } else if (clientVersionNums[1] != serverVersionNums[1]) {
                                serverIsNewer = clientVersionNums[1] < serverVersionNums[1];
                            } else if (clientVersionNums[2] != serverVersionNums[2]) {
                                serverIsNewer = clientVersionNums[2] < serverVersionNums[2];
                            } else if (clientVersionNums[3] > serverVersionNums[3]) {
                                serverIsNewer = false;
                            }

                            // Messages are assembled on the listener's thread; only posting the
                            // error is moved onto the Swing thread.
                            final Resources resources = getComponentInstance(Resources.class);

                            final String oldOrNew;
                            if (serverIsNewer) {
                                oldOrNew = resources.getString("version_mismatch.newer");
                            } else {
                                oldOrNew = resources.getString("version_mismatch.older");
                            }
                            final String errorMessage =
                                    resources.getFormattedString("version_mismatch.message", new String[]{clientVersion, serverVersion, oldOrNew});
                            final String errorMessage2 = resources.getString("version_mismatch.message2");

                            SwingRunnable swingWork = new SwingRunnable() {
                                @Override
                                protected void doSwingWork() {
                                    ErrorManager errorManager = getComponentInstance(ErrorManager.class);
                                    errorManager.postError(errorMessage + "<br>" + errorMessage2, null);
                                }
                            };

                            SwingThreader.callInSwingThread(swingWork);
                        }
                    }

                    // Runs whether or not the versions matched, so the check happens once per
                    // start.
                    dataSource.removeListener(dataListener);
                    dataListener = null;
                }
            };

            dataSource.addListener(dataListener);
        }
    }

    /**
     * Shows a loading message, then polls on the Swing thread every 300 ms until the screen
     * factory reports screens retrieved. The factory is stored in the field so dispose can stop
     * the polling.
     */
    private void waitForScreensThenNavigate() {
        final SingleSolutionPanel view = getView();
        final String message = resourceManager.getString(getResourcePrefix() + ".loading_screens");
        view.displayMessage(message, null, Icons.HEADLINE);

        screenFactory = getComponentInstance(ScreenFactory.class);

        // A named local class so that each run can reschedule itself by passing this to the timer.
        class SwingWaiter extends SwingRunnable {
            @Override
            protected void doSwingWork() {
                if (screenFactory == null) {
                    // The event dispatch thread will block until this method
                    // returns so, if the solution is dismissed, bail.
                    return;
                }

                // Once screens exist, the user group is added first, then the navigator goes to
                // the entry screen using the original parameters, and the main panel is shown in
                // place of the loading message.
                if (screenFactory.haveScreensBeenRetrieved()) {
                    configureUserSideBarGroup();
                    navigator.navigateToEntryScreen(solutionParams);
                    final SingleSolutionPanel solutionPanel = getView();

                    final JPanel mainPanel = (JPanel) getComponentInstance(AbstractMainPanel.class);
                    solutionPanel.displayContent(mainPanel);

                } else {
                    // screens are not loaded yet, check again later
                    SwingThreader.callWhenTimerExpires(this, 300);
                }
            }
        }
        // The first check is also delayed 300 ms rather than run immediately.
        SwingThreader.callWhenTimerExpires(new SwingWaiter(), 300);
    }
}
