package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.control.DiagnosticsTableModel;
import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.helpers.DataInterval;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.MultiChartView;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

public class UT_ZoomState extends MerlinTestCase {
    private DiagnosticsTable tableView;
    private DiagnosticsTableModel tableModel;
    private DiagnosticsFeatureState featureState;
    private DiagnosticsFeature feature;
    
    public UT_ZoomState() {
        super("ZoomState");
    }
    
    /**
     * Leaves the fields pointing at the Server Requests feature, its state, and its table view and
     * model, all checked non-null.
     */
    protected void setUp() throws Exception {
        super.setUp();
        
        // Navigate to SummaryScreen
        navigateToTopLevelTarget(Target.STANDALONE_SUMMARY);
        
        // Drill down to Server Requests screen
        drillFromSummaryScreen(Target.SERVER_REQUESTS);
        
        // Get the feature 
        feature = getFirstFeature();
        assertNotNull(feature);
        
        // Get the feature state
        featureState = feature.getFeatureState();
        assertNotNull(featureState);
        
        // Get the table component control
        TableControl tableControl = feature.findControl(TableControl.class);
        assertNotNull(tableControl);
        
        // Get the table component view
        tableView = (DiagnosticsTable) tableControl.getView();
        assertNotNull(tableView);
        
        // Get table model
        tableModel = tableControl.getModel();
        assertNotNull(tableModel);
    }
    
    /**
     * On the server requests screen, test the chart and table
     * state during zoom affected by pause/resume/add/remove
     */
    public void testZoomState() {
        // Get the chart control
        Iterator<AbstractComponentControl> componentIterator = feature.getComponentsIterator();
        DiagnosticsChart chart = null;
        
        // Expects a single chart per chart control; if several chart controls exist, the last one
        // wins, and if none exist chart stays null and the pause click fails.
        while (componentIterator.hasNext()) {
            AbstractComponentControl control = componentIterator.next();
            if (control instanceof ChartControl) {
                ChartControl chartControl = null;
                MultiChartView multiChartView = null;
                
                chartControl = (ChartControl) control;
                DiagnosticsView view = chartControl.getView();
                assertNotNull(view);
                assertTrue(view instanceof MultiChartView);
                
                multiChartView = (MultiChartView)view;
                List chartList = multiChartView.getChartList();
                assertNotNull(chartList);
                assertTrue(chartList.size() == 1);
                
                // Get the chart
                chart = (DiagnosticsChart) chartList.get(0);
            }
        }
        
        // Check for active state
        assertTrue(featureState.isActive());
                
        // Click the Pause button to pause the chart Rendering, note that pause only stops the 
        // automatic chart updating, the table accepts clicks and updates and changes its state.
        chart.getPauseButton().doClick();
        waitFor(4000);
        
        // Check for inactive state
        assertTrue(!featureState.isActive());
        
        // Get the table chart button column index
        int chartColumn = tableView.convertColumnIndexToView(tableModel.getChartColumnIndex());
        // Table row 0 must be graphed so the first click removes a series, making the count
        // initial minus 1; the second click adds it back.
        int initialNumberOfSeries = featureState.getGraphedSeriesIdentifiers().size();
        Rectangle cellRect = null;
                        
        // Remove a series when paused and check that it was removed
        cellRect = tableView.getCellRect(0, chartColumn, true);
        // Clicks the centre of the chart cell, for example a cell at x=100 with width 20 gets
        // x=110.
        userSimulator.clickOn(tableView, (int) (cellRect.getX() + (cellRect.getWidth() / 2)), (int) (cellRect.getY() + (cellRect.getHeight() / 2)));
        waitForData();
        assertTrue("Invalid series removal while paused", featureState.getGraphedSeriesIdentifiers().size() == initialNumberOfSeries - 1);
        
        // Add a series when paused and check that it was added back
        userSimulator.clickOn(tableView, (int) (cellRect.getX() + (cellRect.getWidth() / 2)), (int) (cellRect.getY() + (cellRect.getHeight() / 2)));
        waitForData();
        assertTrue("Invalid series addition while paused", featureState.getGraphedSeriesIdentifiers().size() == initialNumberOfSeries);
           
        // Get the parent features data interval
        DataInterval parentInterval = featureState.getDataInterval();
        
        // Drill from table to the child feature
        drillFromTable();
        waitFor(4000);
        
        // featureState still refers to the parent, so this checks that the parent stays paused
        // after the drill.
        assertTrue("Child state not zoomed.", !featureState.isActive());
       
        // Verify that the interval matches the parent one and remains as it is
        DataInterval childInterval = getFirstFeature().getFeatureState().getDataInterval();
        // Relies on DataInterval.equals comparing values; the child must inherit the parent's
        // paused interval.
        assertTrue("Child interval doesn't match parent interval.", parentInterval.equals(childInterval));
    }
}
