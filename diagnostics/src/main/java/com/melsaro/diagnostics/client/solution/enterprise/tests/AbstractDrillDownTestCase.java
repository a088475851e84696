/*
 * Defines a table drill-down test. setUp opens a top-level screen, and the test then checks the
 * first feature, drills from its table, checks the new feature, goes back and checks again.
 * Subclasses supply the expected targets and feature states through abstract hooks, and the
 * validate methods compare against them using solutionNavigator and inherited helpers. Each
 * validate step can be overridden, but the test always calls them in the order initial,
 * drill-down, go-back.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.control.InspectorControl;
import com.melsaro.diagnostics.client.component.control.ProbeGroupControl;
import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.timerange.TimeRangeControl;
import com.melsaro.diagnostics.client.component.topN.TopNControl;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;

public abstract class AbstractDrillDownTestCase extends MerlinTestCase {

    /**
     * Screen targets are checked with solutionNavigator.assertAtTarget, and the initial screen
     * target is also where setUp navigates.
     */
    protected abstract Target getExpectedInitialScreenTarget();

    protected abstract Target getExpectedInitialFeatureTarget();

    protected abstract Target getExpectedDrilledScreenTarget();

    protected abstract Target getExpectedDrilledFeatureTarget();

    /**
     * Expected states are passed through cloneState with Status.ACTIVE before each comparison.
     */
    protected abstract DiagnosticsFeatureState getExpectedInitialFeatureState();

    protected abstract DiagnosticsFeatureState getExpectedDrilledFeatureState();

    public AbstractDrillDownTestCase(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        // Navigate to the initial target so each test starts from the same initial conditions
        navigateToTopLevelTarget(getExpectedInitialScreenTarget());
        // Blocks until waitForData returns, before any test reads the first feature.
        waitForData();
    }

    /**
     * Checks the features selected on a table drill down, as well as the contents of them i.e. ensuring the transaction
     * name, scale etc matches.
     */
    public void testTableDrillDownAndBack() {
        // The start feature is captured before the drill. After drillFromTable, getFirstFeature is
        // called again and its result is validated as the drilled feature.
        DiagnosticsFeature startFeature = getFirstFeature();
        validateAfterInitialNavigation(startFeature);

        drillFromTable();

        DiagnosticsFeature drilledFeature = getFirstFeature();
        validateAfterDrillDown(startFeature, drilledFeature);

        navigateBack();

        // Both references are kept, so the go-back check can inspect the drilled feature's
        // controls and the start feature's state.
        validateAfterGoBack(startFeature, drilledFeature);
    }

    protected void validateAfterInitialNavigation(DiagnosticsFeature startFeature) {
        solutionNavigator.assertAtTarget(getExpectedInitialScreenTarget());
        assertNotNull(startFeature);
        DiagnosticsFeatureState expectedState = cloneState(getExpectedInitialFeatureState(), FeatureState.Status.ACTIVE);
        validateFeature(startFeature, expectedState);
    }

    protected void validateAfterDrillDown(DiagnosticsFeature startFeature, DiagnosticsFeature drilledFeature) {
        assertNotNull(drilledFeature);
        solutionNavigator.assertAtTarget(getExpectedDrilledScreenTarget());

        // The starting feature should be disabled now...
        assertNotNull(startFeature);
        // All six control types of the start feature must report INACTIVE while the drilled screen
        // is shown.
        validateControlStatuses(FeatureState.Status.INACTIVE, startFeature,
                ChartControl.class, TableControl.class, InspectorControl.class, ProbeGroupControl.class, TopNControl.class, TimeRangeControl.class);
        // And the new feature should only have enabled controls...
        DiagnosticsFeatureState expectedDrilledState =
                cloneState(getExpectedDrilledFeatureState(), FeatureState.Status.ACTIVE);
        validateFeature(drilledFeature, expectedDrilledState);
    }

    protected void validateAfterGoBack(DiagnosticsFeature startFeature, DiagnosticsFeature drilledFeature) {
        solutionNavigator.assertAtTarget(getExpectedInitialScreenTarget());
        // The drilled feature's controls should be disposed after going back
        validateControlStatuses(FeatureState.Status.DISPOSED, drilledFeature,
                ChartControl.class, TableControl.class, InspectorControl.class, ProbeGroupControl.class, TopNControl.class, TimeRangeControl.class);
        assertNotNull(startFeature);
        // The start feature is checked against the same expected state as before the drill, so any
        // change left by the round trip fails the test.
        DiagnosticsFeatureState expectedStartState = cloneState(getExpectedInitialFeatureState(), FeatureState.Status.ACTIVE);
        validateFeature(startFeature, expectedStartState);
    }
}
