/*
 * Drives the GUI from the standalone summary into the server requests screen and checks that
 * clicking topN buttons updates the feature state, the charted series and the table's chart
 * column. It clicks 3, 7 and 5, then forces custom mode by unchecking the first table row's chart
 * cell, then clicks 3 again. Each step waits for data before asserting.
 */
package com.melsaro.diagnostics.client.component.topN;

import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.control.DiagnosticsTableModel;
import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.enterprise.tests.MerlinTestCase;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.rc.retroweaver.runtime.Autobox;

import java.awt.Rectangle;

public class UT_ChangeTopN extends MerlinTestCase {

    private DiagnosticsFeatureState featureState;
    private TopNControl topNControl;
    private TopNView topNView;
    private DiagnosticsTable tableView;
    private DiagnosticsTableModel tableModel;
    private ChartControl chartControl;

    public UT_ChangeTopN() {
        super("Change Top N");
    }

    /**
     * Each assertNotNull stops the test early if navigation did not produce the expected control,
     * view or model.
     */
    protected void setUp() throws Exception {
        super.setUp();
        navigateToTopLevelTarget(Target.STANDALONE_SUMMARY);
        drillFromSummaryScreen(Target.SERVER_REQUESTS);
        DiagnosticsFeature feature = getFirstFeature();
        assertNotNull(feature);
        featureState = feature.getFeatureState();
        assertNotNull(featureState);
        topNControl = feature.findControl(TopNControl.class);
        assertNotNull(topNControl);
        topNView = (TopNView) topNControl.getView();
        assertNotNull(topNView);
        TableControl tableControl = feature.findControl(TableControl.class);
        assertNotNull(tableControl);
        tableView = (DiagnosticsTable) tableControl.getView();
        assertNotNull(tableView);
        tableModel = tableControl.getModel();
        assertNotNull(tableModel);
        chartControl = feature.findControl(ChartControl.class);
        assertNotNull(chartControl);
    }

    public void testChangeTopN() {
        // With no rows the expected chart count would be zero and the checks would prove nothing.
        assertTrue("Table must contain data in order to test.", tableView.getRowCount() > 0);
        assertTrue("Feature state should have been initialized to the Default Top N",
                TopNControl.DEFAULT_TOP_N.equals(featureState.getGraphTopN()));

        // Each requested value differs from the state left by the previous step, which
        // changeToTopNAndValidate requires.
        changeToTopNAndValidate(Autobox.valueOf(3));
        changeToTopNAndValidate(Autobox.valueOf(7));
        changeToTopNAndValidate(Autobox.valueOf(5));

        forceCustomAndValidate();

        // Clicking 3 after custom checks that a numbered button leaves custom mode.
        changeToTopNAndValidate(Autobox.valueOf(3));

    }

    private void changeToTopNAndValidate(Integer topN) {
        // Fails when the state already holds the requested value, since the click could then not
        // be seen to change anything.
        assertNotSame("TopN set to given value already", topN, featureState.getGraphTopN());

        // click on the TopN view
        topNView.clickButtonForTopN(topN);
        // Called before reading state so the assertions see the result of the click.
        waitForData();

        // TopN is at given value
        assertEquals("TopN not set as expected", topN, featureState.getGraphTopN());

        // validate chart
        int expectedCount = Math.min(topN.intValue(), tableView.getRowCount());
        // With topN 5 and a 3-row table, expectedCount is 3 and exactly 3 series must be graphed.
        int graphedCount = featureState.getGraphedSeriesIdentifiers().size();
        assertEquals("Not charting as many entities as expected", expectedCount, graphedCount);

        // count the charted entities among the top expectedCount rows of the table
        int chartColumn = tableView.convertColumnIndexToView(tableModel.getChartColumnIndex());
        // The chart column's model index is converted to its view index because view columns can
        // be reordered.
        int chartCount = 0;
        for (int i = 0; i < expectedCount; i++) {
            // Counts rows whose chart cell holds true among the first expectedCount view rows.
            if (tableView.getValueAt(i, chartColumn).equals(Autobox.valueOf(true)))
                chartCount += 1;
        }

        // Every one of the top rows must be charted, not just the right number of series.
        assertEquals("Not all entities graphed as expected", chartCount, expectedCount);
    }

    /**
     * Unchecking one charted entity by hand should move the state out of any numbered topN into
     * custom.
     */
    private void forceCustomAndValidate() {
        // deselect top entity
        int chartColumn = tableView.convertColumnIndexToView(tableModel.getChartColumnIndex());
        Rectangle cellRect = tableView.getCellRect(0, chartColumn, true);
        // Clicks the center of the first row's chart cell.
        userSimulator.clickOn(tableView, (int) (cellRect.getX() + cellRect.getWidth() / 2), (int) (cellRect.getY() + cellRect.getHeight() / 2));

        // wait for state to switch to custom
        waitForData();

        // make sure graphedSeriesIdentifiers matches row
        assertEquals("Should be in Custom",TopNControl.CUSTOM_TOP_N, featureState.getGraphTopN());
        // Converts view row 0 to its model row, since sorting can reorder the view.
        int actualRow = tableView.getActualRowAt(0);
        Summary entity = (Summary) tableModel.getRecord(actualRow);
        boolean value = ((Boolean) tableModel.getValueAt(actualRow, chartColumn));
        // The entity's checkbox value must match whether its unique key is in the graphed
        // identifiers.
        assertEquals("Graphed series identifiers not updated.", value, featureState.getGraphedSeriesIdentifiers().contains(entity.getUniqueKey()));
    }

}
