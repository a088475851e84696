package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.topN.TopNControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.MultiChartView;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.data.graph.CustomGranularityData;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;

import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;

/**
 * Pauses the live chart, pans left and right, then plays again, checking axis ranges, granularity
 * and button enablement after each step.
 */
public class UT_ChartPausePanPlay extends MerlinTestCase
{
    /**
     * First feature on the server requests screen reached by drilling from the standalone summary.
     */
    private DiagnosticsFeature feature;

    // 6 seconds in millisecs.
    private static final short WAIT_TIME = 6000;

    /**
     * Creates the single test case to be run.
     */
    public UT_ChartPausePanPlay()
    {
        super("ChartControl");
    }

    /**
     * @see MerlinTestCase#setUp()
     */
    protected void setUp() throws Exception
    {
        super.setUp();

        // Navigate to the stand alone summary screen.
        navigateToTopLevelTarget(Target.STANDALONE_SUMMARY);

        // Drill from the summary screen to server requests screen
        drillFromSummaryScreen(Target.SERVER_REQUESTS);

        // Cache this feature.
        feature = getFirstFeature();
    }

    /**
     * This method tests the following buttons on the chart view.
     * 1. Pause button.
     * 2. Play button.
     * 3. Pan left button.
     * 4. Pan right button.
     */
    public void testChartControls()
    {
        // This state object is read again after each click, so the assertions expect it to reflect
        // later changes.
        DiagnosticsFeatureState featureState = feature.getFeatureState();

        DiagnosticsChart chart = null;
        JButton playButton = null;
        JButton pauseButton = null;
        JButton panLeftButton = null;
        JButton panRightButton = null;
        IGranularityData activeGran = null;

        // Keep a count of the number of charts.
        int chartCount = 0;

        Iterator<AbstractComponentControl> componentIterator = feature.getComponentsIterator();

        while (componentIterator.hasNext())
        {
            AbstractComponentControl control = componentIterator.next();

            if (control instanceof ChartControl)
            {
                ChartControl chartControl = null;
                DiagnosticsView view = null;
                MultiChartView multiChartView = null;

                chartControl = (ChartControl) control;

                view = chartControl.getView();
                assertNotNull(view);
                assertTrue(view instanceof MultiChartView);

                multiChartView = (MultiChartView) view;

                List chartList = multiChartView.getChartList();
                assertNotNull(chartList);

                // Each chart control must hold exactly one chart; the chart checked later is the
                // one from the last control found.
                assertTrue(chartList.size() == 1);
                chartCount++;

                // Get the chart.
                chart = (DiagnosticsChart) chartList.get(0);
            }
        }

        // Cache the buttons.
        playButton = chart.getPlayButton();
        // If no ChartControl was found, chart is still null here and this throws before the count
        // assertion runs.
        pauseButton = chart.getPauseButton();
        panLeftButton = chart.getPanLeftButton();
        panRightButton = chart.getPanRightButton();

        // Cache the granularity
        activeGran = feature.getFeatureState().getGranularity();

        // Check the number of charts.
        assertTrue(chartCount == 1);

        // Check the button state before pause.
        checkActiveButtonState(playButton, panLeftButton, panRightButton, pauseButton);

        // Needed to test the pause button state.
        assertTrue(featureState.isActive());

        // Now click on the pause button to pause the live feed.
        chart.getPauseButton().doClick();
        // Fixed wait for the pause to apply and data to reload; a slower server can make later
        // assertions fail.
        waitFor(WAIT_TIME);

        // Store min and max for the chart pause times
        double pausedChartMin = chart.getXAxis().getDataMin();
        double pausedChartMax = chart.getXAxis().getDataMax();

        // Add offset to chart as well as feature times to relativize them
        // because start/end times for the feature state is relative to the server.
        long adjustedChartMin = (long) pausedChartMin + featureState.getOffset();
        // Converts chart axis times to server-relative time by adding the state's offset.
        long adjustedChartMax = (long) pausedChartMax + featureState.getOffset();

        // Time interval for granularity that was active during pause
        long duration = activeGran.getDuration();

        // Depending on timing, the paused interval spans either one or two
        // buckets of the active granularity.
        boolean oneBucket = (adjustedChartMax - adjustedChartMin) == (duration - 1);
        // Bucket ends are inclusive, so one bucket spans duration - 1; e.g. duration 300000 gives
        // 299999 for one bucket or 599999 for two.
        boolean twoBuckets = (adjustedChartMax - adjustedChartMin) == (2 * duration - 1);

        // Cache the actual granularity.
        IGranularityData pauseGran = feature.getFeatureState().getGranularity();

        // Which bucket (one or two) do we assume we have?
        assertTrue("Invalid pause results", oneBucket || twoBuckets);

        // Check if the pause button is active and play enabled
        checkPausedButtonState(playButton, panLeftButton, panRightButton, pauseButton);

        // Check the feature state against the paused chart min/max
        assertTrue(featureState.isZoomed());
        // Pausing switches to a custom granularity that wraps the granularity that was active
        // before the pause.
        assertTrue(pauseGran instanceof CustomGranularityData);
        assertTrue(activeGran.equals(((CustomGranularityData) pauseGran).getOriginalGranularityData()));
        assertTrue("Paused chart min does not match feature state min.", pausedChartMin == featureState
                .getDataInterval()
                .getDataStartTime());
        assertTrue("Paused chart max does not match feature state max.", pausedChartMax == featureState
                .getDataInterval()
                .getDataEndTime());

        //--------------------------------------------------------------------
        // Now click pan left that will take us back by pan window size
        panLeftButton.doClick();

        // Wait for the data to load.
        waitFor(WAIT_TIME);

        // Get the min and max after this click.
        double leftPanChartMin = chart.getXAxis().getDataMin();
        double leftPanChartMax = chart.getXAxis().getDataMax();

        // Did the axis min and max change?
        // Pan left offset to go back for the graph min and max.
        boolean correctDataMin = leftPanChartMin == ((pausedChartMin - (pausedChartMax - pausedChartMin)) - 1);
        // Panning left moves back one window: the new max is one before the paused min, and the
        // new min is one window width earlier, e.g. paused 1000..1999 gives 0..999.
        boolean correctDataMax = leftPanChartMax == (pausedChartMin - 1);

        // Cache the granularity
        IGranularityData panLeftGran = feature.getFeatureState().getGranularity();

        // Prints the values before the assertions so a failing run leaves the measured ranges in
        // the log.
        if (!correctDataMin || !correctDataMax)
        {
            // Spill the findings.
            System.out.println("Pause min: " + pausedChartMin);
            System.out.println("Pause max: " + pausedChartMax);

            System.out.println("Pan left min: " + leftPanChartMin);
            System.out.println("Pan left max: " + leftPanChartMax);
        }

        // Is the chart zoomed?
        assertTrue(featureState.getGraphTopN() == TopNControl.CUSTOM_TOP_N);
        assertTrue(featureState.isZoomed());

        // Did the pan left button correctly pan the chart.
        assertTrue("Invalid pan left min", correctDataMin);
        assertTrue("Invalid pan left max", correctDataMax);

        // Panning keeps the custom granularity set by the pause.
        assertTrue(panLeftGran.equals(pauseGran));

        // Test Against Actual Feature State
        assertTrue("Chart pan left min does not match feature state min.", leftPanChartMin == featureState
                .getDataInterval()
                .getDataStartTime());
        assertTrue("Chart pan left max does not match feature state max.", leftPanChartMax == featureState
                .getDataInterval()
                .getDataEndTime());

        //--------------------------------------------------------------------
        // Now click pan right.
        panRightButton.doClick();

        // Wait for the data to load.
        waitFor(WAIT_TIME);

        // Get the min and max after this click.
        double rightPanChartMin = chart.getXAxis().getDataMin();
        double rightPanChartMax = chart.getXAxis().getDataMax();

        // Did the axis min and max change?
        // Pan right offset for the graph min.
        correctDataMin = (rightPanChartMin == (leftPanChartMax + 1));
        // Pan right offset for the graph max.
        correctDataMax = (rightPanChartMax == ((leftPanChartMax) + ((leftPanChartMax) - leftPanChartMin) + 1));

        IGranularityData panRightGran = feature.getFeatureState().getGranularity();

        if (!correctDataMin || !correctDataMax)
        {
            // Spill the findings.
            System.out.println("Pan left min: " + leftPanChartMin);
            System.out.println("Pan left max: " + leftPanChartMax);

            System.out.println("Pan right min: " + rightPanChartMin);
            System.out.println("Pan right max: " + rightPanChartMax);
        }

        assertTrue(featureState.isZoomed());
        // Did the pan right button correctly pan the chart.
        assertTrue("Invalid pan right min", correctDataMin);
        assertTrue("Invalid pan right max", correctDataMax);
        assertTrue(panRightGran.equals(panLeftGran));

        // Also check the state of the buttons.
        checkPausedButtonState(playButton, panLeftButton, panRightButton, pauseButton);

        // Test Against Actual Feature State
        assertTrue("Chart pan right min does not match feature state min.", rightPanChartMin == featureState
                .getDataInterval()
                .getDataStartTime());
        assertTrue("Chart pan right max does not match feature state max.", rightPanChartMax == featureState
                .getDataInterval()
                .getDataEndTime());

        //--------------------------------------------------------------------

        // Now click play button press that will take the chart back to live
        // mode.
        playButton.doClick();

        waitFor(WAIT_TIME);

        IGranularityData playGran = feature.getFeatureState().getGranularity();
        assertTrue(featureState.isActive());
        // Play restores the granularity that was active before the pause.
        assertTrue(playGran.equals(activeGran));
        checkActiveButtonState(playButton, panLeftButton, panRightButton, pauseButton);
    }

    /**
     * Paused: play and both pan buttons are enabled, and the fourth button, the pause button, is
     * disabled.
     */
    private void checkPausedButtonState(JButton playButton,
                                        JButton panLeftButton,
                                        JButton panRightButton,
                                        JButton checkActiveButtonState)
    {
        assertTrue("Invalid button state", playButton.isEnabled());
        assertTrue("Invalid button state", panLeftButton.isEnabled());
        assertTrue("Invalid button state", panRightButton.isEnabled());
        assertTrue("Invalid button state", !checkActiveButtonState.isEnabled());
    }

    /**
     * Live: play and pan are disabled and only the fourth button, the pause button, is enabled.
     */
    private void checkActiveButtonState(JButton playButton,
                                        JButton panLeftButton,
                                        JButton panRightButton,
                                        JButton checkActiveButtonState)
    {
        assertTrue("Invalid button state", !playButton.isEnabled());
        assertTrue("Invalid button state", !panLeftButton.isEnabled());
        assertTrue("Invalid button state", !panRightButton.isEnabled());
        assertTrue("Invalid button state", checkActiveButtonState.isEnabled());
    }
}
