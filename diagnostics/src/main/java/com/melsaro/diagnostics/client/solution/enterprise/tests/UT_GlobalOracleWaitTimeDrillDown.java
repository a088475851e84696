/*
 * Supplies the expectations for a drill-down test that starts and ends on the global Oracle wait
 * screen and feature. The inherited AbstractDrillDownTestCase logic performs the drill and
 * compares the result against the targets and states returned here. Both expected states are built
 * the same way around a single load latency metric.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.Arrays;
import java.util.HashSet;

/**
 * This class tests drill downs from the enterprise Global Oracle Wait screen.
 */
public class UT_GlobalOracleWaitTimeDrillDown extends AbstractDrillDownTestCase
{
    /**
     * Built once as a static, so both expected states reference the same Metric object, both
     * inside the metric set and as the primary metric.
     */
    private static final Metric LOAD_LATENCY = Metric.getMetric(Metric.Type.LOAD,
                                                                new Metric.Desc("latency", "latency", Metric.Units.LOAD));

    public UT_GlobalOracleWaitTimeDrillDown()
    {
        super("Global Oracle Wait Time DrillDown");
    }

    /**
     * Drilling is expected to stay in place: the initial and drilled targets returned by this
     * class are equal.
     */
    protected Target getExpectedInitialScreenTarget()
    {
        return Target.ORACLE_WAIT_GLOBAL_SCREEN;
    }

    protected Target getExpectedInitialFeatureTarget()
    {
        return Target.ORACLE_WAIT_GLOBAL;
    }

    /**
     * Same screen as the initial target, so a successful drill leaves navigation where it started.
     */
    protected Target getExpectedDrilledScreenTarget()
    {
        return Target.ORACLE_WAIT_GLOBAL_SCREEN;
    }

    protected Target getExpectedDrilledFeatureTarget()
    {
        return Target.ORACLE_WAIT_GLOBAL;
    }

    /**
     * Expects top-N 5, a metric set holding only LOAD_LATENCY, LOAD_LATENCY as the primary metric
     * and the empty filter set, with the feature target taken from
     * getExpectedInitialFeatureTarget.
     */
    protected DiagnosticsFeatureState getExpectedInitialFeatureState()
    {
        return new DiagnosticsFeatureState(null, // screen target
                                           getExpectedInitialFeatureTarget(), // feature target
                                           null, // active
                                           null, // features
                                           new DummyTimeRange(5, 12, 300000),
                                           null,
                                           new Integer(5),
                                           new HashSet(Arrays.asList(new Metric[]{LOAD_LATENCY})),
                                           LOAD_LATENCY,
                                           null,
                                           FilterSet.EMPTY_FILTER_SET,
                                           null, // selection
                                           null,
                                           null, // pattern info
                                           0L,
                                           -1,
                                           -1);
    }


    /**
     * Matches the initial expectation except that the target comes from
     * getExpectedDrilledFeatureTarget, which returns the same value, so the two states are built
     * alike.
     */
    protected DiagnosticsFeatureState getExpectedDrilledFeatureState()
    {
        return new DiagnosticsFeatureState(null, // screen target
                                           getExpectedDrilledFeatureTarget(), // feature target
                                           null, // active
                                           null, // features
                                           new DummyTimeRange(5, 12, 300000),
                                           null,
                                           new Integer(5),
                                           new HashSet(Arrays.asList(new Metric[]{LOAD_LATENCY})),
                                           LOAD_LATENCY,
                                           null,
                                           FilterSet.EMPTY_FILTER_SET,
                                           null, // selection
                                           null,
                                           null, // pattern info
                                           0L,
                                           -1,
                                           -1);
    }
}
