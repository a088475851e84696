/*
 * Sets up the profiler solution by registering its component classes with the base Solution,
 * binding each abstract type to an implementation from this package. When started, it looks up the
 * main panel through AbstractMainPanel and hands it to the solution view. On disposal it releases
 * that panel before the base class tears down. registerEverythingElse, stop and dispose are
 * synchronized on the solution instance.
 */
package com.melsaro.diagnostics.client.solution.developer;

import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.feature.collections.CollectionsPanel;
import com.melsaro.diagnostics.client.feature.exceptions.ExceptionsPanel;
import com.melsaro.diagnostics.client.feature.exceptions.TopNExceptions;
import com.melsaro.diagnostics.client.feature.heapDump.HeapBreakdownPanel;
import com.melsaro.diagnostics.client.feature.layers.LayerPanel;
import com.melsaro.diagnostics.client.feature.memoryUsage.JVMHeapPanel;
import com.melsaro.diagnostics.client.feature.methods.AllMethodsTablePanel;
import com.melsaro.diagnostics.client.feature.methods.TopNCpuExclusiveMethods;
import com.melsaro.diagnostics.client.feature.methods.TopNExclusiveMethods;
import com.melsaro.diagnostics.client.feature.methods.TopNExclusiveOutboundWebServices;
import com.melsaro.diagnostics.client.feature.metrics.MetricsPanel;
import com.melsaro.diagnostics.client.feature.roots.RootEventsTablePanel;
import com.melsaro.diagnostics.client.feature.roots.TopNRoots;
import com.melsaro.diagnostics.client.feature.roots.TopNWebServices;
import com.melsaro.diagnostics.client.feature.sql.AllSQLTablePanel;
import com.melsaro.diagnostics.client.feature.sql.TopNSQL;
import com.melsaro.diagnostics.client.feature.threads.ThreadHelper;
import com.melsaro.diagnostics.client.feature.threads.ThreadToolPanel;
import com.melsaro.diagnostics.client.solution.AbstractMainPanel;
import com.melsaro.diagnostics.client.solution.SingleSolutionPanel;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.solution.ToolBar;
import com.melsaro.diagnostics.client.solution.developer.actions.GcAction;
import com.melsaro.diagnostics.client.solution.developer.actions.RefreshAction;
import com.melsaro.diagnostics.client.solution.developer.actions.ResetAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.HtmlAction;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;

import javax.swing.JPanel;

public class ProfilerSolution extends Solution {
    /**
     * Set in started and cleared in dispose; before start it is null.
     */
    JPanel mainPanel;

    public ProfilerSolution(Application application) {
        super(application);
    }

    /**
     * Two-argument calls bind a base type to an implementation class. started looks the main panel
     * up by AbstractMainPanel, so that binding has to stay in place.
     */
    protected synchronized void registerEverythingElse() {

        // register implementations for the base types
        registerIfNeeded(AbstractMainPanel.class,
                         MainPanel.class);

        registerIfNeeded(SolutionNavigator.class,
                         MainPanel.SolutionNavigator.class);

        // The ToolBar type is bound to AppCriticToolBar.
        registerIfNeeded(ToolBar.class,
                         AppCriticToolBar.class);

        // register everything else
        registerIfNeeded(AllSummariesPanel.class);
        registerIfNeeded(HotspotsPanel.class);
        registerIfNeeded(WebServicesPanel.class);
        registerIfNeeded(RootEventsTablePanel.class);
        registerIfNeeded(AllMethodsTablePanel.class);
        registerIfNeeded(AllSQLTablePanel.class);
        registerIfNeeded(ThreadHelper.class);
        registerIfNeeded(ThreadToolPanel.class);
        registerIfNeeded(HeapBreakdownPanel.class);
        registerIfNeeded(ExceptionsPanel.class);
        registerIfNeeded(TopNSQL.class);
        registerIfNeeded(TopNExclusiveMethods.class);
        registerIfNeeded(TopNCpuExclusiveMethods.class);
        registerIfNeeded(TopNExclusiveOutboundWebServices.class);
        registerIfNeeded(TopNExceptions.class);
        registerIfNeeded(JVMHeapPanel.class);
        registerIfNeeded(LayerPanel.class);
        registerIfNeeded(TopNRoots.class);
        registerIfNeeded(TopNWebServices.class);
        registerIfNeeded(CollectionsPanel.class);
        registerIfNeeded(RefreshAction.class);
        registerIfNeeded(GcAction.class);
        registerIfNeeded(ResetAction.class);
        registerIfNeeded(HtmlAction.class);
        registerIfNeeded(MetricsPanel.class);
        registerIfNeeded(StartupDataFetcher.class);
    }

    protected void started()
    {
        // The base start runs first; the main panel is then fetched and shown.
        super.started();
        SingleSolutionPanel solutionPanel = getView();
        // The cast requires the bound AbstractMainPanel implementation to be a JPanel; any other
        // type would throw ClassCastException here.
        mainPanel = (JPanel) getComponentInstance(AbstractMainPanel.class);
        solutionPanel.displayContent(mainPanel);
    }

    /**
     * The prefix "profiler" matches the start of the resource keys used in this package, such as
     * the launcher's profiler.mission_control keys.
     */
    protected String getResourcePrefix() {
        return "profiler";
    }

    /**
     * Stops this solution.
     */
    public synchronized void stop() {
        // Overridden only to make it synchronized, so stopping cannot interleave with registration
        // or disposal on the same instance.
        super.stop();
    }

    /**
     * Cleans up this solution.
     */
    public synchronized void dispose() {
        // The instanceof test is false for null, so disposing a solution that never started skips
        // the panel cleanup.
        if (mainPanel instanceof MainPanel) {
            ((MainPanel) mainPanel).dispose();
        }
        // The field is cleared before the base dispose so the disposed panel is no longer
        // referenced from here.
        mainPanel = null;
        super.dispose();
    }
}
