package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

/**
 * The summary page has "side pointers" to other screens besides the default view. 
 * This test class ensures that navigation to those other screens works properly and
 * the correct feature state is maintained.
 */
public class UT_NavigateFromStandaloneSummary extends MerlinTestCase {
    public UT_NavigateFromStandaloneSummary() {
        super("Navigate from Standalone Summary");
    }
    
    /**
     * setUp does not call super.setUp(), unlike UT_ZoomState, so any fixture work done there does
     * not run before each test here.
     */
    protected void setUp() throws Exception {
        //always start off at the Standalone Summary screen
        // for this test cases.
        navigateToTopLevelTarget(Target.STANDALONE_SUMMARY);
    }
    
    /**
     * Navigate from the Summary Screen to the Server Requests feature (by default on the Server Requests screen). 
     * Verify the state of the Server Requests
     */
    public void testNavigateToSRScreen() {
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        expectedMetrics.add(Metric.getMetric(Metric.Type.AVERAGE, "latency", Metric.Units.MILLISECONDS));
        // The trailing 0L, -1L, -1L are offset, zoom start and zoom end in the constructor order
        // used by UT_SwitchProbeGroup.verifyChange; the Server Requests sorting metric differs
        // from the charted metric.
        final DiagnosticsFeatureState expectedState = new DiagnosticsFeatureState(null, Target.SERVER_REQUESTS, null, 
                null, new DummyTimeRange(5,12,5), null, new Integer(5), expectedMetrics, Metric.getMetric(
                        Metric.Type.VALUE_OVER_THRESHOLD, "latency", null), DiagnosticsFeatureState.ALL_PROBE_GROUPS, 
                        null, null, null, null, 0L, -1L, -1L);
        doActualNavigation(Target.SERVER_REQUESTS, expectedState);
    }
    
    /**
     * Navigate from the Summary Screen to the Virtual Machines feature screen. 
     * Verify the state of the VM feature
     */
    public void testNavigateToVMScreen() {
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        expectedMetrics.add(Metric.getMetric(Metric.Type.AVERAGE, "latency", Metric.Units.MILLISECONDS));
        // Same layout as the Server Requests expectation; only the target and the sorting metric
        // on HeapUsed differ.
        final DiagnosticsFeatureState expectedState = new DiagnosticsFeatureState(null, Target.VIRTUAL_MACHINES, null, 
                null, new DummyTimeRange(5,12,5), null, new Integer(5), expectedMetrics, Metric.getMetric(
                        Metric.Type.AVERAGE, "HeapUsed", null), DiagnosticsFeatureState.ALL_PROBE_GROUPS, 
                        null, null, null, null, 0L, -1L, -1L);
        doActualNavigation(Target.VIRTUAL_MACHINES, expectedState);
    }
    
    /**
     * Precondition: setUp must have left the navigator on the standalone summary, or the first
     * assertion fails before any drill happens.
     */
    private void doActualNavigation(Target featureTargetDestination, final DiagnosticsFeatureState expectedState) {
        solutionNavigator.assertAtTarget(Target.STANDALONE_SUMMARY);
        Screen drillDownScreen = drillFromSummaryScreen(featureTargetDestination);
        Assert.assertFalse(drillDownScreen.isSummary());
        // Only the first feature of the drilled screen is checked, so the destination screen must
        // list the target feature first.
        DiagnosticsFeature srFeature = (DiagnosticsFeature) drillDownScreen.getFeatures().next();
        // verifyState runs on the Swing thread through runAndWait so it reads the feature state
        // without racing the UI updates.
        SwingRunnable verify = new SwingRunnable() {
            protected void doSwingWork() {
                srFeature.verifyState(expectedState);
            }
        };
        
        runAndWait(verify);
    }

}
