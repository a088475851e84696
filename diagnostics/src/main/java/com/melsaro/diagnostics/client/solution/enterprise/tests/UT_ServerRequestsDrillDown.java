/*
 * Supplies AbstractDrillDownTestCase with the expectations for drilling from Server Requests into
 * Layers: the feature and screen targets on each side of the drill, and the feature state expected
 * at each. Unlike the portlet case, the drill is expected to change the metric. Before the drill
 * the chart shows average latency sorted by value over threshold; after it, the chart shows
 * latency contribution, sorted by that same contribution.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.HashSet;
import java.util.Set;

public class UT_ServerRequestsDrillDown extends AbstractDrillDownTestCase {
    
    public UT_ServerRequestsDrillDown() {
        super("ServerRequestsDrillDown");
    }
    
    protected Target getExpectedInitialFeatureTarget() {
        return Target.SERVER_REQUESTS;
    }

    protected Target getExpectedInitialScreenTarget() {
        return Target.SERVER_REQUESTS_SCREEN;
    }

    protected Target getExpectedDrilledFeatureTarget() {
        return Target.LAYERS;
    }

    protected Target getExpectedDrilledScreenTarget() {
        return Target.LAYERS_SCREEN;
    }

    protected DiagnosticsFeatureState getExpectedInitialFeatureState() {
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        expectedMetrics.add(Metric.getMetric(Metric.Type.AVERAGE, "latency", Metric.Units.MILLISECONDS));
        return new DiagnosticsFeatureState(null, getExpectedInitialFeatureTarget(), null, null,
                new DummyTimeRange(5, 12, 300000), null, new Integer(5),
                expectedMetrics, Metric.getMetric(Metric.Type.VALUE_OVER_THRESHOLD, "latency", null),
                null, null, null, null, null, 0L, -1L, -1L);
    }

    /**
     * Only the metric types differ from the initial state; the time range, the top-N of 5, the
     * offset of 0 and the zoom bounds of -1 are expected to survive the drill.
     */
    protected DiagnosticsFeatureState getExpectedDrilledFeatureState() {
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        expectedMetrics.add(Metric.getMetric(Metric.Type.LATENCY_CONTRIBUTION, "latency", Metric.Units.MILLISECONDS));
        return new DiagnosticsFeatureState(null, getExpectedDrilledFeatureTarget(), null, null,
                new DummyTimeRange(5, 12, 300000), null, new Integer(5),
                expectedMetrics, Metric.getMetric(Metric.Type.LATENCY_CONTRIBUTION, "latency", null),
                null, null, null, null, null, 0L, -1L, -1L);
    }
}
