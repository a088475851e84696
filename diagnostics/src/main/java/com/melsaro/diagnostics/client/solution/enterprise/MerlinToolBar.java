/*
 * Builds the toolbar strip across the top of the solution window: a breadcrumb trail of the
 * navigation context on the left, a run start time readout, and a row of action buttons with an
 * animated busy indicator on the right. The constructor creates the buttons and listeners, then
 * lays out the outer panel once; the actions and breadcrumb panels stay empty until the first
 * rebuild. Navigation events, and name or content changes on the top-level screen, rebuild those
 * two inner panels. Solution state changes rewrite the run start labels in place, and data source
 * pending events drive the busy indicator through the Swing thread. dispose detaches every
 * listener this toolbar registers.
 */
package com.melsaro.diagnostics.client.solution.enterprise;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.JideToggleButton;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.gui.swing.StraightGradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.ScreenState;
import com.melsaro.diagnostics.client.screen.actions.ScreenActionManager;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.ToolBar;
import com.melsaro.diagnostics.client.solution.enterprise.actions.AboutAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.AboutThirdPartyAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.AlertsAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.HelpAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.HtmlAction;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.ContextStack;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.IRun;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DateFormatter;

import mercury.picocontainer.Disposable;

/**
 * Owns the outer toolbar panel and every listener it registers, so callers must invoke dispose
 * when the toolbar is discarded.
 */
public class MerlinToolBar implements ToolBar, Disposable {
    /**
     * Width and height in pixels of each square, icon-only button shaped by
     * conformButtonToStandard.
     */
    private static final int BUTTON_SIZE = 30;

    private final SolutionNavigator solutionNavigator;
    /**
     * Non-final so dispose can null it, which marks the listener as already removed.
     */
    private SolutionNavigator.Listener projectNavigatorListener;
    private final SolutionState solutionState;
    /**
     * Registered by configureRunTimePanel; it keeps the run start labels in step with the selected
     * run.
     */
    private SolutionState.Listener runtimePanelSolutionStateListener;
    private SolutionState.Listener solutionStateListener;

    private final JideButton exportButton;
    private final JideSplitButton helpButton;
    private final JideButton alertsButton;
    private final JideButton saveScreenButton;
    private final BusyLabel busyLabel;

    private final DataSource dataSource;
    private DataSource.Listener dataSourceListener;

    private final IResourceManager resourceManager;
    /**
     * Navigation context: peek gives the current location, and the iterator yields the entries
     * shown as breadcrumbs.
     */
    private final ContextStack context;
    private final JPanel actionsPanel;
    private final JPanel breadCrumbPanel;
    private final JPanel runTimePanel;
    private final StraightGradientJPanel toolBarPanel;
    /**
     * Follows one top-level feature at a time, so renames and content edits can refresh the
     * toolbar without a navigation event.
     */
    private final TopLevelScreenListener topLevelFeatureListener;

    public MerlinToolBar(SolutionNavigator solutionNavigator,
                         SolutionState solutionState,
                         HelpAction helpAction,
                         AboutAction aboutAction,
                         AboutThirdPartyAction aboutThirdPartyAction,
                         AlertsAction alertsAction,
                         ScreenActionManager actionManager,
                         IResourceManager resources,
                         ContextStack contextStack,
                         DataSource dataSource)
    {
        // These fields must be set before build runs at the end, because configureRunTimePanel
        // reads resourceManager and solutionState.
        this.solutionNavigator = solutionNavigator;
        this.solutionState = solutionState;
        resourceManager = resources;
        busyLabel = new BusyLabel(solutionNavigator);
        this.dataSource = dataSource;
        context = contextStack;
        topLevelFeatureListener = new TopLevelScreenListener();

        Action exportAction = new HtmlAction(solutionNavigator);
        exportButton = new JideButton(exportAction);
        conformButtonToStandard(exportButton, exportAction);

        // The help button always opens its dropdown and shows only its icon; it skips
        // conformButtonToStandard, so it gets no fixed size or tooltip from there.
        helpButton = new JideSplitButton(helpAction);
        helpButton.setAlwaysDropdown(true);
        helpButton.setButtonStyle(0);
        helpButton.setText("");

        // The help link menu entry shows text only, and the separator sets it apart from the two
        // about entries added below.
        if (helpAction.isHelpLinkNeeded()) {
            JMenuItem helpItem = new JMenuItem(helpAction);
            helpItem.setIcon(null);
            helpButton.add(helpItem);
            helpButton.addSeparator();
        }
        
        helpButton.add(aboutThirdPartyAction);
        helpButton.add(aboutAction);

        // JideToggleButton extends JideButton, so it fits the JideButton field and the shared
        // shaping helper.
        alertsButton = new JideToggleButton(alertsAction);
        conformButtonToStandard(alertsButton, alertsAction);

        // The save button reuses the screen action manager's shared SAVE_SCREEN action, so its
        // enabled state follows that action.
        Action saveAction = actionManager.getAction("SAVE_SCREEN");
        saveScreenButton = new JideButton(saveAction);
        conformButtonToStandard(saveScreenButton, saveAction);

        // Forward navigation and going back both change the context stack, so each redraws the
        // breadcrumbs and actions.
        projectNavigatorListener = new SolutionNavigator.Listener() {
            public void navigated(Feature feature) {
                rebuild();
            }

            public void goneBack() {
                rebuild();
            }
        };
        this.solutionNavigator.addListener(projectNavigatorListener);

        dataSourceListener = createDataSourceListener();
        this.dataSource.addListener(dataSourceListener);

        actionsPanel = new JPanel();
        breadCrumbPanel = new JPanel();
        runTimePanel = new JPanel();
        toolBarPanel = new StraightGradientJPanel(1, 0.5f, true);
        toolBarPanel.setBackground(Color.WHITE);
        toolBarPanel.setGradientColor(ColorsAndBorders.LIGHT_GRAY);

        build();
    }

    /**
     * Makes the button a fixed BUTTON_SIZE square with no text. Because the label text is removed,
     * the action's short description is moved into the tooltip so the button still has a readable
     * hint.
     */
    private void conformButtonToStandard(JideButton button, Action action) {
        button.setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));
        button.setText("");
        button.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
        button.setButtonStyle(0);
    }

    public JComponent getComponent() {
        return toolBarPanel;
    }

    /**
     * Each block removes a listener and then nulls its field, so a second dispose call skips those
     * blocks. The top-level listener's dispose removes itself from the tracked feature.
     */
    public void dispose() {
        if (null != dataSource && null != dataSourceListener) {
            dataSource.removeListener(dataSourceListener);
            dataSourceListener = null;
        }

        if (null != solutionState && null != solutionStateListener) {
            solutionState.removeListener(solutionStateListener);
            solutionStateListener = null;
        }

        if (null != solutionNavigator && null != projectNavigatorListener) {
            solutionNavigator.removeListener(projectNavigatorListener);
            projectNavigatorListener = null;
        }

        if (runtimePanelSolutionStateListener != null && solutionState != null) {
            solutionState.removeListener(runtimePanelSolutionStateListener);
            runtimePanelSolutionStateListener = null;
        }

        topLevelFeatureListener.dispose();
    }

    /**
     * Both callbacks hand their work to SwingThreader, so the busy label is only changed on the
     * Swing thread, whichever thread the data source notifies from.
     */
    private DataSource.Listener createDataSourceListener() {
        return new DataSource.Listener.Adapter() {
            public void dataPending() {
                SwingRunnable swingWork = new SwingRunnable() {
                    protected void doSwingWork() {
                        busyLabel.setBusy();
                    }
                };

                SwingThreader.callInSwingThread(swingWork);
            }

            public void noDataPending() {
                SwingRunnable swingWork = new SwingRunnable() {
                    protected void doSwingWork() {
                        busyLabel.setIdle();
                    }
                };

                SwingThreader.callInSwingThread(swingWork);
            }
        };
    }

    /**
     * Lays out a three-row grid: a 1dlu top border, the content row, and a 1dlu bottom border.
     * Across the content row are the breadcrumbs, an unrelated-components gap, the run time panel,
     * another gap and the actions panel.
     */
    private void build() {
        configureActionsPanel();
        configureBreadCrumbPanel();
        configureRunTimePanel();

        toolBarPanel.setDoubleBuffered(true);
        FormLayout layout = new FormLayout("");
        PanelBuilder builder = new PanelBuilder(layout, toolBarPanel);

        //add top border
        builder.appendRow("1dlu");
        builder.nextRow();

        builder.appendRow("fill:default");
        builder.appendColumn("2dlu");

        builder.appendGlueColumn();
        builder.nextColumn();

        builder.appendColumn("fill:default");
        // The breadcrumb cell spans columns 1 to 3, which are the 2dlu margin, the glue column and
        // the fill column. It therefore takes all spare width and pushes the run time and actions
        // panels to the right edge.
        builder.add(breadCrumbPanel, new CellConstraints(1, builder.getRow(), builder.getColumnCount(), 1));
        builder.nextColumn();

        builder.appendUnrelatedComponentsGapColumn();
        builder.nextColumn();

        builder.appendColumn("default");
        builder.nextColumn();

        builder.add(runTimePanel);
        builder.appendUnrelatedComponentsGapColumn();
        builder.nextColumn();

        builder.appendColumn("default");
        builder.nextColumn();
        builder.add(actionsPanel);

        //add bottom border
        builder.nextRow();
        builder.appendRow("1dlu");
    }

    /**
     * The outer panel is revalidated after both inner rebuilds because new breadcrumbs or buttons
     * can change the preferred widths it lays out.
     */
    private void rebuild()
    {
        rebuildActionsPanel();
        rebuildBreadCrumbPanel();
        toolBarPanel.revalidate();
        toolBarPanel.repaint();
    }

    private void configureActionsPanel()
    {
        actionsPanel.setOpaque(false);
        actionsPanel.setDoubleBuffered(true);
    }

    /**
     * Clears the panel and lays it out again from scratch on every call. The save and export
     * buttons appear only when the context has a current location with a live feature state.
     * Alerts, help and the busy indicator follow in every case.
     */
    private void rebuildActionsPanel()
    {
        actionsPanel.removeAll();

        FormLayout layout = new FormLayout("");
        PanelBuilder builder = new PanelBuilder(layout, actionsPanel);

        builder.appendRow("default");
        builder.appendColumn("default");

        if (!context.isEmpty())
        {
            Feature destination = context.peek();

            // With no state or a disposed state, the early return leaves the panel empty after
            // removeAll and skips the revalidate at the end.
            if ((null == destination.getFeatureState()) ||
                (destination.getFeatureState().isDisposed()))
            {
                return;
            }

            // Column 1 stays as an empty leading cell. Save goes in column 2, a 2dlu spacer in
            // column 3, and export in column 4.
            builder.appendColumn("default");
            builder.nextColumn();
            builder.add(saveScreenButton);

            builder.appendColumn("2dlu");
            builder.nextColumn();

            builder.appendColumn("default");
            builder.nextColumn();
            builder.add(exportButton);
            // Export is enabled per destination on the shared action, so the enabled state changes
            // with each navigation.
            exportButton.getAction().setEnabled(destination.isExportable());
        }

        builder.appendColumn("2dlu");
        builder.nextColumn();
        builder.appendColumn("default");
        builder.nextColumn();
        builder.add(alertsButton);

        if (null != helpButton)
        {
            builder.appendColumn("2dlu");
            builder.nextColumn();
            builder.appendColumn("default");
            builder.nextColumn();
            builder.add(helpButton);
        }

        // An unrelated-components gap separates the busy indicator from the buttons, and the
        // trailing 4dlu column is the right margin.
        builder.appendUnrelatedComponentsGapColumn();
        builder.nextColumn();
        builder.appendColumn("default");

        builder.nextColumn();
        builder.add(busyLabel);
        builder.appendColumn("4dlu");
        builder.nextColumn();

        actionsPanel.revalidate();
        actionsPanel.repaint();
    }

    private void configureBreadCrumbPanel()
    {
        breadCrumbPanel.setOpaque(false);
        breadCrumbPanel.setDoubleBuffered(true);
    }

    /**
     * Two labels share the panel: a right-aligned title and a left-aligned start time, which first
     * reads the no-run text. The listener built here rewrites both whenever the solution state
     * changes.
     */
    private void configureRunTimePanel()
    {
        runTimePanel.setOpaque(false);
        runTimePanel.setDoubleBuffered(true);
        FormLayout layout = new FormLayout("");
        PanelBuilder builder = new PanelBuilder(layout, runTimePanel);

        builder.appendRow("default:grow");
        builder.appendColumn("right:default");

        final JLabel label = new JLabel(resourceManager.getString("run_start.title"));
        label.setOpaque(false);
        label.setVerticalTextPosition(SwingConstants.CENTER);
        builder.add(label);
        builder.appendRelatedComponentsGapColumn();
        builder.nextColumn();

        final JLabel runStartTimeLabel = new JLabel(resourceManager.getString("run_start.no_run"));
        runStartTimeLabel.setOpaque(false);
        runStartTimeLabel.setVerticalTextPosition(SwingConstants.CENTER);
        builder.appendColumn("left:default");
        builder.nextColumn();
        builder.add(runStartTimeLabel);

        // Drops any listener from an earlier call before the field is replaced, so only one
        // runtime listener is registered at a time.
        if (runtimePanelSolutionStateListener != null && solutionState != null) {
            solutionState.removeListener(runtimePanelSolutionStateListener);
        }

        runtimePanelSolutionStateListener = new SolutionState.Listener()
        {

            public void solutionStateChanged(IRun run, GroupBy groupBy, GroupBy.Flavor flavor)
            {
                // Run start details are shown only for the LR and PC flavors. Any other flavor
                // blanks both labels, leaving the panel empty.
                if (flavor == GroupBy.Flavor.LR || flavor == GroupBy.Flavor.PC) {
                    label.setText(resourceManager.getString("run_start.title"));

                    if (null != run) {
                        try {
                            // The start time is read as epoch milliseconds. It is formatted with
                            // LONG date and LONG time styles in the default locale, and a
                            // ParseException from the formatter falls back to the no-start-time
                            // text.
                            Calendar runStart = Calendar.getInstance();
                            runStart.setTime(new Date(run.getStartTime()));
                            DateFormatter formatter = 
                                new DateFormatter(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG));
                            runStartTimeLabel.setText(formatter.valueToString(runStart.getTime()));
                        } catch(ParseException pe) {
                            runStartTimeLabel.setText(resourceManager.getString("run_start.no_start_time"));   
                        }
                    } else {
                        runStartTimeLabel.setText(resourceManager.getString("run_start.no_start_time"));
                    }
                } else {
                    label.setText("");
                    runStartTimeLabel.setText("");
                }
            }
        };

        solutionState.addListener(runtimePanelSolutionStateListener);
    }

    /**
     * Points the top-level listener at the current top-level feature, then rebuilds the trail.
     * Each context entry except the last becomes a link followed by a separator, and the current
     * location from peek is then added as plain text. With three entries, the first two yield
     * link-and-separator pairs, the loop breaks on the third, and peek supplies the final label.
     */
    private void rebuildBreadCrumbPanel()
    {
        breadCrumbPanel.removeAll();
        Feature topLevelFeature = context.getTopLevelFeature();
        topLevelFeatureListener.setTopLevelFeature(topLevelFeature);

        FormLayout layout = new FormLayout("");
        PanelBuilder builder = new PanelBuilder(layout, breadCrumbPanel);

        builder.appendRow("default:grow");
        builder.appendColumn("4dlu");

        Iterator<Feature> featureIterator = context.getContextIterator();

        while (featureIterator.hasNext()) {
            Feature destination = featureIterator.next();

            // A missing or disposed state stops the rebuild at once, leaving a partial trail that
            // is not validated or repainted.
            if ((null == destination.getFeatureState()) ||
                (destination.getFeatureState().isDisposed())) {
                return;
            }

            // The last entry is skipped here because it is added below as an unlinked label.
            if (!featureIterator.hasNext()) {
                break;
            }

            final Target target = destination.getTarget();
            String description = getBreadCrumbNameForFeature(destination, true);
            // The href holds the target's string form, but the click handler ignores the url and
            // goes back to the captured target.
            HyperlinkLabel label =new HyperlinkLabel(new StringBuffer().append("<a href=\"")
            		                                                   .append(target)
                                                                       .append("\">")
                                                                       .append(description)
                                                                       .append("</a>").toString()) {
                public void hrefClicked(String url)  {
                	solutionNavigator.goBack(target);
                }
            };
     
            // Each link carries the feature's context tooltip, and a "  >  " label follows it as
            // the separator.
            label.setToolTipText(destination.getDescription().getContextToolTip());
            builder.appendColumn("left:default");
            builder.nextColumn();
            builder.add(label);
            builder.appendColumn("default");

            builder.nextColumn();
            builder.addLabel("  >  ");
        }

        if (!context.isEmpty())
        {
            Feature currentLocation = context.peek();
            builder.appendColumn("default");
            builder.nextColumn();
            builder.addLabel(getBreadCrumbNameForFeature(currentLocation, false));
        }

        breadCrumbPanel.validate();
        breadCrumbPanel.repaint();
    }
    
    /**
     * Links always use the context description. The unlinked current location uses the short title
     * unless its target is one of the four probe summary screens, which also use the context
     * description. For example, a current location on PROBE_SUMMARY_SCREEN shows its context
     * description, while any other current location shows its short title.
     */
    public static String getBreadCrumbNameForFeature(Feature destination, boolean isLink) {
        String description;

        if (!isLink && 
            !(Target.PROBE_SUMMARY_SCREEN.equals(destination.getTarget()) ||
              Target.SAP_R3_PROBE_SUMMARY_SCREEN.equals(destination.getTarget()) ||
              Target.ORACLE_PROBE_SUMMARY_SCREEN.equals(destination.getTarget()) ||
              Target.PROBE_GROUP_SUMMARY_SCREEN.equals(destination.getTarget()))) 
        {
        	description = destination.getDescription().getShortTitle();
        } else {
        	description = destination.getDescription().getContextDescription();
        }
        
        return description;
    }
    
    /**
     * Shows an idle icon, or cycles through the data-pending frames while data is pending.
     * Clicking it opens the about dialog through the navigator.
     */
    private static class BusyLabel extends JLabel {
        /**
         * Milliseconds between animation frames, which gives four frame changes per second.
         */
        private static final int BUSY_LABEL_TIMER_INTERVAL = 250;

        private int index;
        private boolean busy;
        private final TimerCallback timerCallback;
        private final SolutionNavigator solutionNavigator;

        public BusyLabel(SolutionNavigator solutionNavigator) {
            timerCallback = new TimerCallback();
            this.solutionNavigator = solutionNavigator;

            Border outer = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
            Border inner = BorderFactory.createEmptyBorder(2, 2, 2, 2);
            setBorder(BorderFactory.createCompoundBorder(outer, inner));

            addMouseListener(new MouseAdapter() {
            	public void mouseClicked(MouseEvent e) {
            		solutionNavigator.openAboutDialog();
            	}
            });
            
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        /**
         * Only the change from idle to busy schedules a pass, so repeated dataPending events do
         * not start further frame chains.
         */
        public void setBusy() {
            if (!busy) {
                busy = true;
                SwingThreader.callInSwingThread(timerCallback);
            }
        }

        /**
         * Going idle only clears the flag and schedules a pass. The frame sequence keeps running
         * until index wraps back to 0.
         */
        public void setIdle() {
            if (busy) {
                busy = false;
                SwingThreader.callInSwingThread(timerCallback);
            }
        }

        private class TimerCallback extends SwingRunnable {
            protected void doSwingWork() {
                // The idle icon is shown only once busy is false and the cycle has returned to
                // frame 0, so the animation ends on a full cycle. For example, with four frames
                // and idle set at index 2, frames 2 and 3 are shown, index wraps to 0, and the
                // next pass shows the idle icon.
                if (!busy && index <= 0) {
                    setIcon(Icons.NO_DATA_PENDING);
                } else {
                    setIcon(Icons.DATA_PENDING[index]);
                    // The modulo keeps index within the frame array, and each frame reschedules
                    // this callback, which keeps the animation going.
                    index = (1 + index) % Icons.DATA_PENDING.length;

                    SwingThreader.callWhenTimerExpires(this, BUSY_LABEL_TIMER_INTERVAL);
                }
            }
        }
    }

    /**
     * Listens to the top-level feature only when its state is a writable ScreenState; otherwise it
     * tracks nothing. Renames rebuild the breadcrumbs, content changes rebuild the actions panel,
     * and deletion drops the subscription.
     */
    private class TopLevelScreenListener extends Feature.Listener.Adapter
    {
        private Feature topLevelFeature;

        public void setTopLevelFeature(Feature newTopLevelFeature)
        {
            // Passing the feature already tracked returns early, which avoids registering this
            // listener on it twice.
            if (topLevelFeature == newTopLevelFeature)
            {
                return;
            }

            if (topLevelFeature != null)
            {
                topLevelFeature.removeListener(this);
            }

            if (newTopLevelFeature != null)
            {
                FeatureState featureState = newTopLevelFeature.getFeatureState();

                // Read-only screens and features whose state is not a ScreenState are stored as
                // null, so no listener is attached to them.
                if (!(featureState instanceof ScreenState) ||
                    ((ScreenState)featureState).isReadOnly())
                {
                    newTopLevelFeature = null;
                }
            }

            topLevelFeature = newTopLevelFeature;

            if (topLevelFeature != null)
            {
                topLevelFeature.addListener(this);
            }
        }

        /**
         * Tracking null removes this listener from the current feature, and a repeated call
         * returns early at the identity check.
         */
        public void dispose()
        {
            setTopLevelFeature(null);
        }

        public void nameChanged(Feature feature, String oldName, String newName)
        {
            rebuildBreadCrumbPanel();
        }

        public void deleted(Feature feature)
        {
            setTopLevelFeature(null);
        }

        public void contentChanged()
        {
            rebuildActionsPanel();
        }
    }
}
