/*
 * Drill-down test from the heat chart screen to the virtual machines screen, built on
 * AbstractDrillDownTestCase. It overrides the double-click step so that a heat-chart row is first
 * expanded and the drill starts from the first row of the embedded probe table. It also extends
 * the go-back check by expanding the remaining rows and confirming that the start feature matches
 * its initial state with ACTIVE status. Both expected states set only the feature target, the time
 * range and the trailing numeric fields, leaving the rest null.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.control.heatchart.EmbeddedTableControl;
import com.melsaro.diagnostics.client.component.control.heatchart.HeatChartControl;
import com.melsaro.diagnostics.client.component.view.heatchart.HeatChartView;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Summary;

public class UT_HeatChartDrillDown extends AbstractDrillDownTestCase
{
    public UT_HeatChartDrillDown()
    {
        super("HeatChartDrillDown");
    }

    protected Target getExpectedInitialScreenTarget()
    {
        return Target.HEAT_CHART_SCREEN;
    }

    protected Target getExpectedInitialFeatureTarget()
    {
        return Target.HEAT_CHART;
    }

    /**
     * The drill crosses from the heat chart screen to the virtual machines screen and feature.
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
        return new DiagnosticsFeatureState(null, // screen target
                                           getExpectedInitialFeatureTarget(), // feature target
                                           null, // active
                                           null, // features
                                           new DummyTimeRange(5, 12, 300000),
                                           null, // granularity
                                           null, // topn
                                           null, // metrics
                                           null, // metric
                                           null, // filterInfo
                                           null, // filterset
                                           null, // selection
                                           null, null, // SLA
                                           0L, -1,
                                           -1);
    }

    protected DiagnosticsFeatureState getExpectedDrilledFeatureState()
    {
        return new DiagnosticsFeatureState(null, // screen target
                                           getExpectedDrilledFeatureTarget(), // feature target
                                           null, // active
                                           null, // features
                                           new DummyTimeRange(5, 12, 300000),
                                           null, // granularity
                                           null, // topn
                                           null, // metrics
                                           null, // metric
                                           null, // filterInfo
                                           null, // filterset
                                           null, // selection
                                           null, null, // SLA
                                           0L, -1,
                                           -1);
    }

    /**
     * The row indexes the heat chart itself, whose control must be a HeatChartControl. That row is
     * double-clicked only while it is collapsed and must be expanded afterwards. The returned
     * Summary is what the base class yields for row 0 of the first probe table, where the drill
     * actually starts.
     */
    protected Summary doTableDoubleClick(TableControl tableControl,
                                         int row)
    {
        assertTrue("Must be a HeatChartControl.", tableControl instanceof HeatChartControl);
        HeatChartControl heatChart = (HeatChartControl) tableControl;

        if (!heatChart.getView().isExpanded(row))
        {
            super.doTableDoubleClick(heatChart, row);
        }
        assertTrue("Row should be expanded after double click.", heatChart.getView().isExpanded(row));

        // Now double-click on the first row of the probe table.
        EmbeddedTableControl probeControl = heatChart.getFirstProbeTableControl();
        // The first probe table belongs to the heat chart; its row 0 is the one drilled into.
        return super.doTableDoubleClick(probeControl, 0);
    }

    protected void validateAfterGoBack(DiagnosticsFeature startFeature,
                                       DiagnosticsFeature drilledFeature)
    {
        // The base validation runs first, then the start feature's table control must still be a
        // HeatChartControl.
        super.validateAfterGoBack(startFeature, drilledFeature);
        TableControl tableControl = startFeature.findControl(TableControl.class);
        assertTrue("Must be a HeatChartControl.", tableControl instanceof HeatChartControl);
        HeatChartView view = (HeatChartView) tableControl.getView();
        // Expand each row from index 1 on and verify that it is expanded.
        for (int index = 1; index < view.getRowCount(); index++)
        {
            // Rows from index 1 up are expanded one at a time: with 4 rows, indexes 1, 2 and 3 are
            // checked, and a row that is already expanded is not clicked again.
            if (!view.isExpanded(index))
            {
                super.doTableDoubleClick(tableControl, index);
            }
            assertTrue("Row should be expanded after double click.", view.isExpanded(index));
        }

        // The start feature should be active again.
        DiagnosticsFeatureState expectedStartState = cloneState(getExpectedInitialFeatureState(),
                                                                FeatureState.Status.ACTIVE);
        // The expected start state is the initial expectation cloned with ACTIVE status, and it is
        // checked only after all rows have been expanded.
        validateFeature(startFeature, expectedStartState); // verify FeatureState of
        // startFeature
    }
}
