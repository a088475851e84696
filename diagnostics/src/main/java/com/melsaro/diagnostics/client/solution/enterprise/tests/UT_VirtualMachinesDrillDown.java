/*
 * Provides AbstractDrillDownTestCase with the expectations for drilling from the Virtual Machines
 * feature into Server Requests: the feature and screen targets on each side and the feature state
 * expected at each. The initial state charts and sorts by average HeapUsed, with bytes as the
 * units of the chart metric. The drilled state switches to average latency in milliseconds, sorted
 * by value over threshold. It also uses DummyTimeRange(5, 12, 5) instead of the (5, 12, 300000)
 * used before the drill, so the drill is expected to change that third value rather than carry the
 * parent's range across.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.HashSet;
import java.util.Set;

public class UT_VirtualMachinesDrillDown extends AbstractDrillDownTestCase {
    public UT_VirtualMachinesDrillDown() {
        super("VirtualMachinesDrillDown");
    }

    protected Target getExpectedInitialFeatureTarget() {
        return Target.VIRTUAL_MACHINES;
    }

    protected Target getExpectedInitialScreenTarget() {
        return Target.VIRTUAL_MACHINES_SCREEN;
    }

    /**
     * The drill ends on the same Server Requests feature that UT_NavigateFromStandaloneSummary
     * reaches from the summary screen, with the same time range, metrics and sorting metric
     * expected.
     */
    protected Target getExpectedDrilledFeatureTarget() {
        return Target.SERVER_REQUESTS;
    }

    protected Target getExpectedDrilledScreenTarget() {
        return Target.SERVER_REQUESTS_SCREEN;
    }

    protected DiagnosticsFeatureState getExpectedInitialFeatureState() {
        Set<Metric> expectedInitialChartMetrics = new HashSet<Metric>(1);
        // Chart metrics form a one-element set looked up by type, name and units; the units here
        // are bytes, whereas the sorting metric below is looked up with null units.
        expectedInitialChartMetrics.add(Metric.getMetric(Metric.Type.AVERAGE, "HeapUsed", Metric.Units.BYTES));
        // The arguments are positional: target second, time range fifth, top-N of 5 seventh, chart
        // metrics eighth and sorting metric ninth, followed by five nulls and the trailing 0L,
        // -1L, -1L. The getters in UT_SwitchProbeGroup name the same slots in order, for example
        // getGranularity for the time range, and getOffset, getZoomStart and getZoomEnd for the
        // last three.
        DiagnosticsFeatureState expectedInitialState = new DiagnosticsFeatureState(null, 
                                                                                   getExpectedInitialFeatureTarget(), 
                                                                                   null, 
                                                                                   null, 
                                                                                   new DummyTimeRange(5,
                                                                                                      12,
                                                                                                      300000), 
                                                                                   null, 
                                                                                   new Integer(5), 
                                                                                   expectedInitialChartMetrics, 
                                                                                   Metric.getMetric(Metric.Type.AVERAGE,
                                                                                            "HeapUsed",
                                                                                            null), 
                                                                                   null,
                                                                                   null,
                                                                                   null,
                                                                                   null,
                                                                                   null, 
                                                                                   0L, 
                                                                                   -1L, 
                                                                                   -1L);
        return expectedInitialState;
    }

    protected DiagnosticsFeatureState getExpectedDrilledFeatureState() {
        Set<Metric> expectedDrilledChartMetrics = new HashSet<Metric>(1);
        expectedDrilledChartMetrics.add(Metric.getMetric(Metric.Type.AVERAGE, "latency", Metric.Units.MILLISECONDS));
        // The probe group, the tenth argument, is null here, whereas the standalone summary
        // navigation expects ALL_PROBE_GROUPS for the same Server Requests target.
        DiagnosticsFeatureState expectedDrilledState = new DiagnosticsFeatureState(null, 
                                                                                   getExpectedDrilledFeatureTarget(), 
                                                                                   null, 
                                                                                   null, 
                                                                                   new DummyTimeRange(5, 12, 5),
                                                                                   null, 
                                                                                   new Integer(5), 
                                                                                   expectedDrilledChartMetrics, 
                                                                                   Metric.getMetric(Metric.Type.VALUE_OVER_THRESHOLD, "latency", null), 
                                                                                   null, 
                                                                                   null, 
                                                                                   null, 
                                                                                   null, 
                                                                                   null, 
                                                                                   0L, 
                                                                                   -1L, 
                                                                                   -1L);
        return expectedDrilledState;
    }

}
