/*
 * Describes the expected outcome of drilling from the Portlets feature into the life-cycle load
 * feature by overriding the hooks of AbstractDrillDownTestCase. The hooks give a feature target
 * and a screen target for before and after the drill, and the feature state expected at each
 * point. Both expected states are built from identical values except for their target, so the
 * drill is expected to carry the metric, time range and top-N setting across unchanged.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.HashSet;
import java.util.Set;

/**
 * Test performing a drill from the Portlets screen to the Life Cycle screen (sub-drill of the initial drill).
 */
public class UT_PortletDrillDown extends AbstractDrillDownTestCase {
    public UT_PortletDrillDown() {
        super("PortalDrillDown");
    }

    protected Target getExpectedInitialFeatureTarget() {
        return Target.PORTLETS;
    }

    protected Target getExpectedInitialScreenTarget() {
        return Target.PORTLETS_SCREEN;
    }

    protected Target getExpectedDrilledFeatureTarget() {
        return Target.LIFE_CYCLE_METHODS_LOAD;
    }

    protected Target getExpectedDrilledScreenTarget() {
        return Target.LIFE_CYCLE_METHODS_LOAD_SCREEN;
    }

    /**
     * The chart metric set holds one load-latency metric with millisecond units, while the sorting
     * metric is looked up with null units. The target comes from the hook above, which keeps the
     * state and the target in step.
     */
    protected DiagnosticsFeatureState getExpectedInitialFeatureState() {
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        expectedMetrics.add(Metric.getMetric(Metric.Type.LOAD, "latency", Metric.Units.MILLISECONDS));
        return new DiagnosticsFeatureState(null, getExpectedInitialFeatureTarget(), null, null, 
                new DummyTimeRange(5, 12, 300000), null, new Integer(5), 
                expectedMetrics, Metric.getMetric(Metric.Type.LOAD, "latency", null), 
                null, null, null, null, null, 0L, -1L, -1L);
    }

    protected DiagnosticsFeatureState getExpectedDrilledFeatureState() {
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        expectedMetrics.add(Metric.getMetric(Metric.Type.LOAD, "latency", Metric.Units.MILLISECONDS));
        return new DiagnosticsFeatureState(null, getExpectedDrilledFeatureTarget(), null, null, 
                new DummyTimeRange(5, 12, 300000), null, new Integer(5), 
                expectedMetrics, Metric.getMetric(Metric.Type.LOAD, "latency", null), 
                null, null, null, null, null, 0L, -1L, -1L);
    }

}
