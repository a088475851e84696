/*
 * Gives AbstractDrillDownTestCase the expectations for drilling from Transactions into the server
 * requests breakdown: the targets before and after the drill and the state expected at each step.
 * Both states use DummyTimeRange(1, 11, 3600000), unlike the other drill-down tests, and the same
 * average-latency chart metric. The only other thing that changes across the drill is the sorting
 * metric.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.HashSet;
import java.util.Set;

public class UT_TransactionsDrillDown extends AbstractDrillDownTestCase {

    public UT_TransactionsDrillDown() {
        super("TransactionsDrillDown");
    }

    protected Target getExpectedInitialFeatureTarget() {
        return Target.TRANSACTIONS;
    }

    protected Target getExpectedInitialScreenTarget() {
        return Target.TRANSACTIONS_SCREEN;
    }

    protected Target getExpectedDrilledFeatureTarget() {
        return Target.SERVER_REQUESTS_BREAKDOWN;
    }

    protected Target getExpectedDrilledScreenTarget() {
        return Target.SERVER_REQUESTS_BREAKDOWN_SCREEN;
    }

    protected DiagnosticsFeatureState getExpectedInitialFeatureState() {
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        expectedMetrics.add(Metric.getMetric(Metric.Type.AVERAGE, "latency", Metric.Units.MILLISECONDS));
        final DiagnosticsFeatureState expectedState = new DiagnosticsFeatureState(null, getExpectedInitialFeatureTarget(), null, null,
                new DummyTimeRange(1, 11, 3600000), null, new Integer(5),
                expectedMetrics, Metric.getMetric(Metric.Type.AVERAGE, "latency", null),
                null, null, null, null, null, 0L, -1L, -1L);
        return expectedState;
    }

    protected DiagnosticsFeatureState getExpectedDrilledFeatureState() {
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        expectedMetrics.add(Metric.getMetric(Metric.Type.AVERAGE, "latency", Metric.Units.MILLISECONDS));
        // Only the sorting metric differs from the initial state: average latency before the drill
        // and value over threshold after it. Both are looked up with null units, unlike the
        // millisecond chart metric.
        final DiagnosticsFeatureState expectedState = new DiagnosticsFeatureState(null, getExpectedDrilledFeatureTarget(), null, null,
                new DummyTimeRange(1, 11, 3600000), null, new Integer(5),
                expectedMetrics, Metric.getMetric(Metric.Type.VALUE_OVER_THRESHOLD, "latency", null),
                null, null, null, null, null, 0L, -1L, -1L);
        return expectedState;
    }

}
