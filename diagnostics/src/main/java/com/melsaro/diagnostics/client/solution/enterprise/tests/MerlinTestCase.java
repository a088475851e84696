/*
 * Base JUnit case that drives the enterprise diagnostics client through its Swing UI and checks
 * what it shows. runBare fetches the application from EnterpriseApp, listens for the active
 * solution to change and starts applicationWaiter, all before JUnit runs setUp and the test. The
 * listener chain then captures the solution and its MerlinNavigator, and stops the waiter on the
 * first navigation. Helpers navigate, drill down through charts and tables, and validate feature
 * state: they do UI work through runAndWait on the Swing thread, then sleep a fixed time in
 * waitForData. solutionNavigator stays null until the active solution has been reported, so
 * navigation helpers depend on that chain having run.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.enterprise.EnterpriseApp;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.control.AbstractQueryingComponentControl;
import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.control.DiagnosticsTableModel;
import com.melsaro.diagnostics.client.component.control.InspectorControl;
import com.melsaro.diagnostics.client.component.control.ProbeGroupControl;
import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.timerange.TimeRangeControl;
import com.melsaro.diagnostics.client.component.topN.TopNControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.component.view.MultiChartView;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.MerlinNavigator;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Summary;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

public class MerlinTestCase extends TestCase {

  /**
   * Pixel offset from the chart's top-left corner, used with MOUSE_Y_POS as the double-click point
   * in drillFromSummaryScreen.
   */
  private static final int MOUSE_X_POS = 20;

  private static final int MOUSE_Y_POS = 20;

  private final ApplicationNavigator.Listener applicationNavigatorListener;
  private final SolutionNavigator.Listener solutionNavigatorListener;
  /**
   * Started in runBare before setUp and stopped from solutionHasNavigated once the solution first
   * navigates; built with MAX_TIME_FOR_INITIALIZATION, which is 30 seconds.
   */
  private final MaxTimeWaiter applicationWaiter = new MaxTimeWaiter(MAX_TIME_FOR_INITIALIZATION);

  protected final UserSimulator userSimulator = new UserSimulator();

  protected Application application;
  protected ApplicationNavigator applicationNavigator;
  protected Solution solution;
  protected MerlinNavigator solutionNavigator;

  /**
   * Times in milliseconds: 30 s for start-up, 1 s for one navigation, and a fixed 3 s sleep after
   * each action before data is checked.
   */
  protected static final long MAX_TIME_FOR_INITIALIZATION = 30000L;
  protected static final long MAX_TIME_FOR_NAVIGATION = 1000L;
  protected static final long MAX_TIME_FOR_DATA = 3000L;


  public MerlinTestCase(String testName) {
    super(testName);
    // Registered only after an active solution exists. solutionHasNavigated removes it on the
    // first navigation, so later navigations do not reach it.
    solutionNavigatorListener = new SolutionNavigator.Listener() {
      public void navigated(Feature feature) {
        solutionHasNavigated();
      }
      public void goneBack() {
      }
    };
    applicationNavigatorListener = new ApplicationNavigator.Listener() {
      public void activeSolutionChanged(Solution oldActiveSolution, Solution newActiveSolution) {
        applicationHasActiveSolution();
      }
    };
  }


  protected Feature navigateToTopLevelTarget(final Target target) {
    // A one-element array lets the anonymous Swing runnable hand its result back, because captured
    // locals must be final.
    final Feature[] navigatedTo = { null };
    final MaxTimeWaiter waiter = new MaxTimeWaiter(MAX_TIME_FOR_NAVIGATION);
    SwingRunnable navToSummary = new SwingRunnable() {
      protected void doSwingWork() {
        navigatedTo[0] = solutionNavigator.navigateToTopLevelTarget(target);
      }
    };
    // Added before the navigation runs, so a navigated event raised during the Swing call is not
    // missed; it detaches itself after one event and stops this call's waiter.
    SolutionNavigator.Listener navListener = new SolutionNavigator.Listener() {
      public void navigated(Feature feature) {
        solutionNavigator.removeListener(this);
        waiter.stop();
      }
      public void goneBack() {
      }
    };
    solutionNavigator.addListener(navListener);
    runAndWait(navToSummary);
    // Started only after the Swing call has returned; navListener above is what stops it.
    waiter.start();
    assertNotNull(navigatedTo[0]);
    // Confirms the navigator really sits at the target before the fixed data wait and before the
    // feature is returned.
    solutionNavigator.assertAtTarget(target);
    waitForData();
    return navigatedTo[0];
  }


  /**
   * Runs the given <code>runnable</code> from within the Swing thread.
   */
  protected final void runAndWait(SwingRunnable runnable) {
    // Any exception from the Swing call is rethrown as AssertionFailedError carrying only its
    // message, so the original stack trace is lost.
    try {
      SwingThreader.callInSwingThreadAndWait(runnable);
    } catch (Exception e) {
      throw new AssertionFailedError(e.getMessage());
    }
  }


  protected void waitForData() {
    waitFor(MAX_TIME_FOR_DATA);
  }


  /**
   * A plain sleep that does not poll for data, so the wait always lasts the full time; an
   * interrupt fails the test.
   */
  protected final void waitFor(long waitTime) {
    try {
      Thread.sleep(waitTime);
    } catch (InterruptedException ex) {
      fail(ex.getMessage());
    }
  }


  /**
   * JUnit's runBare wraps setUp, the test and tearDown, so this listener is in place before setUp
   * starts any navigation.
   */
  public void runBare() throws Throwable {
    EnterpriseApp app = EnterpriseApp.getInstance();
    application = app.getApplication();
    applicationNavigator = application.getComponentInstance(ApplicationNavigator.class);
    applicationNavigator.addListener(applicationNavigatorListener);
    applicationWaiter.start();
    super.runBare();
  }


  /**
   * Runs from the application listener: it unregisters that listener, records the active solution
   * and its MerlinNavigator, and then waits for that navigator's first navigation.
   */
  private void applicationHasActiveSolution() {
    ApplicationNavigator appNav = application.getComponentInstance(ApplicationNavigator.class);
    appNav.removeListener(applicationNavigatorListener);
    solution = appNav.getActiveSolution();
    solutionNavigator = solution.getComponentImplementing(MerlinNavigator.class);
    solutionNavigator.addListener(solutionNavigatorListener);
  }


  /**
   * Ends start-up: the first navigation stops applicationWaiter, and this listener is detached so
   * later navigations are ignored.
   */
  private void solutionHasNavigated() {
    solutionNavigator.removeListener(solutionNavigatorListener);
    applicationWaiter.stop();
  }


  /**
   * Goes back to the target of the first feature from the navigator's context iterator, so that
   * iterator must have at least one element.
   */
  protected void navigateBack() {
    Feature feature = solutionNavigator.getContextIterator().next();
    solutionNavigator.goBack(feature.getTarget());
    waitForData();
  }


  /**
   * Double-clicks the centre of the record-column cell in the given row. Example: a cell rect at x
   * 100, y 40, width 80, height 20 is clicked at (140, 50). The returned Summary is read from the
   * model before the click, so it reflects the row as it was. A negative row is not rejected here.
   */
  protected Summary doTableDoubleClick(final TableControl tableControl, final int row) {
    final Summary[] clicked = { null };
    assertNotNull(tableControl);
    runAndWait(new SwingRunnable() {
      protected void doSwingWork() {
        DiagnosticsTable table = (DiagnosticsTable)tableControl.getView();
        DiagnosticsTableModel model = tableControl.getModel();
        Assert.assertTrue("Table must have data to perform double-click", table.getRowCount() > 0);
        Assert.assertTrue("Invalid row", row < table.getRowCount());
        clicked[0] = (Summary)model.getRecord(row);
        Rectangle rect = table.getCellRect(row, model.getRecordColumnIndex(), true);
        userSimulator.doubleClickOn(table,
                        (int)(rect.getX() + rect.getWidth() / 2),
                        (int)(rect.getY() + rect.getHeight() / 2));
      }
    });
    waitForData();
    return clicked[0];
  }


  /**
   * Returns the first feature of the current screen; the cast fails with ClassCastException if
   * that feature is not a DiagnosticsFeature.
   */
  protected DiagnosticsFeature getFirstFeature() {
    Screen currentScreen = solutionNavigator.getCurrentScreen();
    return (DiagnosticsFeature)currentScreen.getFeatures().next();
  }


  /**
   * Drills down from a summary screen by double-clicking the first chart of the target feature's
   * concise view at (20, 20). This relies on that view's panel holding a MultiChartView as
   * component 0. Afterwards it waits for data and asserts that the navigator arrived at the
   * destination.
   */
  protected Screen drillFromSummaryScreen(final Target featureTargetDestination) {
    final Screen summaryScreen = solutionNavigator.getCurrentScreen();
    assertTrue("Must run test from a summary screen.", summaryScreen.isSummary());
    SwingRunnable getFeatureInfo = new SwingRunnable() {
      protected void doSwingWork() {
        DiagnosticsFeature feature = summaryScreen.getFeatureFromScreen(featureTargetDestination); 

        FeatureView view = feature.getFeatureView(FeatureViewType.CONCISE);
        JPanel panel = view.getView();
        MultiChartView multiChart = (MultiChartView)panel.getComponent(0);
        DiagnosticsChart chart = multiChart.getChartList().get(0);
        userSimulator.doubleClickOn(chart, MOUSE_X_POS, MOUSE_Y_POS);
      }
    };
    runAndWait(getFeatureInfo);
    waitForData();
    solutionNavigator.assertAtTarget(featureTargetDestination);
    return solutionNavigator.getCurrentScreen();
  }


  /**
   * Drills one level down from a detail screen by double-clicking row 0 of the first feature's
   * table.
   */
  protected Screen drillFromTable() {
    Screen currentScreen = solutionNavigator.getCurrentScreen();
    assertTrue("Must run test from a non-summary screen.", !currentScreen.isSummary());
    TableControl tableControl = getFirstFeature().findControl(TableControl.class);
    doTableDoubleClick(tableControl, 0);
    return solutionNavigator.getCurrentScreen();
  }


  /**
   * Builds a new DiagnosticsFeatureState from every getter of state, replacing only the status;
   * the getter results are passed in as they are.
   */
  protected DiagnosticsFeatureState cloneState(DiagnosticsFeatureState state, FeatureState.Status status) {
    assertNotNull(state);
    assertNotNull(status);
    return new DiagnosticsFeatureState(status, state.getTarget(), state.getQueryType(), 
            state.getFeatureDataContext(), state.getGranularity(), state.getGraphedSeriesIdentifiers(), 
            state.getGraphTopN(), state.getMetrics(), state.getSortingMetric(), state.getProbeGroup(), 
            state.getFilters(), state.getSelected(), state.getSelectedTreeSummary(), state.getDataInterval(), 
            state.getOffset(), state.getZoomStart(), state.getZoomEnd());
  }


  /**
   * Checks the feature's state, then the statuses of its chart, table, inspector, probe group,
   * top-N and time range controls against the expected status.
   */
  protected void validateFeature(DiagnosticsFeature feature, DiagnosticsFeatureState expectedState) {
    assertNotNull(expectedState);
    validateFeatureState(feature, expectedState);
    FeatureState.Status expectedStatus = expectedState.getStatus();
    validateControlStatuses(expectedStatus, feature,
            ChartControl.class,
            TableControl.class,
            InspectorControl.class,
            ProbeGroupControl.class,
            TopNControl.class,
            TimeRangeControl.class);
  }


  protected void validateFeatureState(final DiagnosticsFeature feature, final DiagnosticsFeatureState expectedState) {
    assertNotNull(expectedState);
    // Assertion failures raised on the Swing thread are collected here and rethrown from the test
    // thread, where JUnit records them; only the first is reported.
    final List<Throwable> errors = new ArrayList<Throwable>();
    SwingRunnable verify = new SwingRunnable() {
      protected void doSwingWork() {
        try {
          feature.verifyState(expectedState);
        } catch (AssertionFailedError error) {
          errors.add(error);
        }
      }
    };
    runAndWait(verify);
    if (!errors.isEmpty()) {
      fail(errors.get(0).getMessage());
    }
  }


  /**
   * Only controls that are AbstractQueryingComponentControl get their status checked; other
   * controls found for a class are skipped. A null list for a class fails with that class's name.
   */
  protected void validateControlStatuses(FeatureState.Status expectedStatus, 
                                         DiagnosticsFeature feature, 
                                         Class<? extends AbstractComponentControl>... controlClasses) {
    try {
      for (Class clazz : controlClasses) {
        List controls = feature.findControls(clazz);
        assertNotNull(clazz.getName(), controls);
        for (Iterator controlsIt = controls.iterator(); controlsIt.hasNext(); ) {
          AbstractComponentControl control = (AbstractComponentControl)controlsIt.next();
          if (control instanceof AbstractQueryingComponentControl) {
            control.validateStatus(expectedStatus);
          }
        }
      }
    } catch (AssertionFailedError error) {
      // Rethrown through fail, which keeps only the message.
      fail(error.getMessage());
    }
  }
}
