/*
 * Drill-down test on the load screen's layers load feature, where no drilling is expected: the
 * drilled targets and state delegate to the initial ones. The initial state expects top-N 5 and a
 * single LOAD latency metric in milliseconds, with a LOAD latency primary metric requested with
 * null units.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.HashSet;
import java.util.Set;

public class UT_LoadDrillDown extends AbstractDrillDownTestCase
{
    public UT_LoadDrillDown()
    {
        super("LoadDrillDown");
    }

    protected Target getExpectedInitialScreenTarget()
    {
        return Target.LOAD_SCREEN;
    }

    protected Target getExpectedInitialFeatureTarget()
    {
        return Target.LAYERS_LOAD;
    }

    protected DiagnosticsFeatureState getExpectedInitialFeatureState()
    {
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        expectedMetrics.add(Metric.getMetric(Metric.Type.LOAD, "latency", Metric.Units.MILLISECONDS));
        // The feature target comes from getExpectedDrilledFeatureTarget, which delegates to
        // getExpectedInitialFeatureTarget and so yields LAYERS_LOAD; overriding either method
        // changes this state.
        return new DiagnosticsFeatureState(null, // screen target
                                           getExpectedDrilledFeatureTarget(), // feature target
                                           null, // active
                                           null, // features
                                           new DummyTimeRange(5, 12, 300000),
                                           null, // granularity
                                           new Integer(5), // topn
                                           expectedMetrics, // metrics
                                           Metric.getMetric(Metric.Type.LOAD, "latency", null),
                                           // primary metric for first table.
                                           null, // filterInfo
                                           null, // filterset
                                           null, // selection
                                           null, null, // SLA
                                           0L, -1,
                                           -1);
    }

    protected Target getExpectedDrilledScreenTarget()
    {
        return getExpectedInitialScreenTarget(); // No drilling
    }

    protected Target getExpectedDrilledFeatureTarget()
    {
        return getExpectedInitialFeatureTarget(); // No drilling
    }

    protected DiagnosticsFeatureState getExpectedDrilledFeatureState()
    {
        // Returns a fresh state from the initial method, so the initial and drilled expectations
        // are always built the same way.
        return getExpectedInitialFeatureState(); // No drilling
    }
}
