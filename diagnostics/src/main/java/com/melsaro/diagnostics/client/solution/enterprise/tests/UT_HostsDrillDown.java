/*
 * Drill-down test from the hosts screen to the virtual machines screen, supplying the targets and
 * expected feature states that AbstractDrillDownTestCase checks. The initial state expects CPU
 * metrics and the drilled state expects heap metrics, each with top-N 5.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.HashSet;
import java.util.Set;

public class UT_HostsDrillDown extends AbstractDrillDownTestCase
{
    public UT_HostsDrillDown()
    {
        super("HostsDrillDown");
    }

    protected Target getExpectedInitialScreenTarget()
    {
        return Target.HOSTS_SCREEN;
    }

    protected Target getExpectedInitialFeatureTarget()
    {
        return Target.HOSTS;
    }

    /**
     * Drilling leaves the hosts screen for the virtual machines screen and its feature.
     */
    protected Target getExpectedDrilledScreenTarget()
    {
        return Target.VIRTUAL_MACHINES_SCREEN;
    }

    protected Target getExpectedDrilledFeatureTarget()
    {
        return Target.VIRTUAL_MACHINES;
    }

    protected DiagnosticsFeatureState getExpectedInitialFeatureState()
    {
        // The set holds a single AVERAGE CPU metric in bytes, while the primary metric is
        // requested as VALUE_OVER_THRESHOLD CPU with null units, a different type from the set
        // entry.
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        expectedMetrics.add(Metric.getMetric(Metric.Type.AVERAGE, "CPU", Metric.Units.BYTES));
        return new DiagnosticsFeatureState(null, // screen target
                                           getExpectedInitialFeatureTarget(), // feature target
                                           null, // active
                                           null, // features
                                           new DummyTimeRange(5, 12, 300000),
                                           null, // granularity
                                           new Integer(5), // topn
                                           expectedMetrics, // metrics
                                           Metric.getMetric(Metric.Type.VALUE_OVER_THRESHOLD, "CPU", null), // metric
                                           null, // filterInfo
                                           null, // filterset
                                           null, // selection
                                           null, null, // SLA
                                           0L, -1,
                                           -1);
    }

    protected DiagnosticsFeatureState getExpectedDrilledFeatureState()
    {
        Set<Metric> expectedMetrics = new HashSet<Metric>(1);
        // The set entry and the primary metric are both AVERAGE HeapUsed; the set entry carries
        // bytes as its units and the primary metric is requested with null units.
        expectedMetrics.add(Metric.getMetric(Metric.Type.AVERAGE, "HeapUsed", Metric.Units.BYTES));
        return new DiagnosticsFeatureState(null, // screen target
                                           getExpectedDrilledFeatureTarget(), // feature target
                                           null, // active
                                           null, // features
                                           new DummyTimeRange(5, 12, 300000),
                                           null, // granularity
                                           new Integer(5), // topn
                                           expectedMetrics, // metrics
                                           Metric.getMetric(Metric.Type.AVERAGE, "HeapUsed", null), // metric
                                           null, // filterInfo
                                           null, // filterset
                                           null, // selection
                                           null, null, // SLA
                                           0L, -1,
                                           -1);
    }
}
