/*
 * Exercises the inspector's add-to-chart checkbox on the virtual machines screen and checks how
 * the charted metrics are spread over charts and axes. setUp navigates to the standalone summary,
 * drills into virtual machines, and keeps the first feature's inspector view and multi-chart view.
 * The test toggles metrics one at a time and mirrors each toggle in ExpectedChart models, which
 * add themselves to expectedCharts when constructed. validate then compares the chart count and,
 * for each model, which metrics map to the left and the right data source.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.control.InspectorControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsInspector;
import com.melsaro.diagnostics.client.component.view.MultiChartView;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.format.Formatting;
import com.rc.retroweaver.runtime.Enum_;

import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.data.IlvDefaultDataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class UT_ChangeChartedMetrics extends MerlinTestCase {

  /**
   * Each metric is built from a type plus a description; the five latency metrics share the name
   * latency and differ only in type and units.
   */
  private static final Metric VM_HEAP_USED = Metric.getMetric(Metric.Type.AVERAGE,
                                                              new Metric.Desc("HeapUsed", "HeapUsed", Metric.Units.BYTES));

  private static final Metric AVG_LATENCY = Metric.getMetric(Metric.Type.AVERAGE,
                                                              new Metric.Desc("latency", "latency", Metric.Units.MICROSECONDS));
  private static final Metric MIN_LATENCY = Metric.getMetric(Metric.Type.MIN,
                                                             new Metric.Desc("latency", "latency", Metric.Units.MICROSECONDS));
  private static final Metric MAX_LATENCY = Metric.getMetric(Metric.Type.MAX,
                                                             new Metric.Desc("latency", "latency", Metric.Units.MICROSECONDS));
  private static final Metric COUNT = Metric.getMetric(Metric.Type.COUNT,
                                                       new Metric.Desc("latency", "latency", Metric.Units.COUNT));
  private static final Metric LOAD_LATENCY = Metric.getMetric(Metric.Type.LOAD,
                                                              new Metric.Desc("latency", "latency", Metric.Units.LOAD));

  private DiagnosticsInspector diagnosticsInspector;
  private MultiChartView multiChartView;
  /**
   * ExpectedChart's constructor adds to it and removeExpectedChart takes from it; its size is the
   * expected number of charts.
   */
  private final Set<ExpectedChart> expectedCharts = new HashSet<ExpectedChart>();


  public UT_ChangeChartedMetrics() {
    super("Change Chart Metrics");
  }


  @Override
  protected void setUp() throws Exception {
    super.setUp();
    navigateToTopLevelTarget(Target.STANDALONE_SUMMARY);
    drillFromSummaryScreen(Target.VIRTUAL_MACHINES);
    DiagnosticsFeature feature = getFirstFeature();

    InspectorControl inspectorControl = feature.findControl(InspectorControl.class);
    assertNotNull(inspectorControl);
    diagnosticsInspector = (DiagnosticsInspector)inspectorControl.getView();
    assertNotNull(diagnosticsInspector);

    ChartControl chartControl = feature.findControl(ChartControl.class);
    assertNotNull(chartControl);
    multiChartView = (MultiChartView)chartControl.getView();
    assertNotNull(multiChartView);
  }


  /**
   * Heap starts on the left of the default chart and average latency joins on the right. Removing
   * heap and then adding count puts count on the left. Heap and load each then open a new chart,
   * and toggling the last metric off those charts removes them. When the default chart is emptied
   * it remains the only chart, and the final re-add puts MIN_LATENCY on its left axis.
   */
  public void testChangeChartedMetrics() {
    ExpectedChart defaultChart = new ExpectedChart();
    defaultChart.addExpectedMetric(Axis.LEFT, VM_HEAP_USED);
    validate();

    toggleChartingOfMetric(AVG_LATENCY);
    defaultChart.addExpectedMetric(Axis.RIGHT, AVG_LATENCY);
    validate();

    toggleChartingOfMetric(VM_HEAP_USED);
    defaultChart.removeExpectedMetric(Axis.LEFT, VM_HEAP_USED);
    validate();

    toggleChartingOfMetric(COUNT); // left axis (count)
    defaultChart.addExpectedMetric(Axis.LEFT, COUNT);
    validate();

    toggleChartingOfMetric(VM_HEAP_USED); // add another chart (bytes)
    ExpectedChart chart2 = new ExpectedChart();
    chart2.addExpectedMetric(Axis.LEFT, VM_HEAP_USED);
    validate();

    toggleChartingOfMetric(LOAD_LATENCY); // add another chart (load)
    ExpectedChart loadChart = new ExpectedChart();
    loadChart.addExpectedMetric(Axis.LEFT, LOAD_LATENCY);
    validate();

    toggleChartingOfMetric(MAX_LATENCY); // right axis (microseconds)
    defaultChart.addExpectedMetric(Axis.RIGHT, MAX_LATENCY);
    validate();

    toggleChartingOfMetric(VM_HEAP_USED); // removing last metric from a chart should remove the chart
    // Dropping the model from expectedCharts takes it out of both the expected count and the
    // per-chart checks.
    removeExpectedChart(chart2);
    validate();

    toggleChartingOfMetric(MIN_LATENCY); // right axis (microseconds)
    defaultChart.addExpectedMetric(Axis.RIGHT, MIN_LATENCY);
    validate();

    toggleChartingOfMetric(LOAD_LATENCY); // removing last metric from a chart should remove the chart
    removeExpectedChart(loadChart);
    validate();

    toggleChartingOfMetric(MAX_LATENCY);
    defaultChart.removeExpectedMetric(Axis.RIGHT, MAX_LATENCY);
    validate();

    toggleChartingOfMetric(COUNT);
    defaultChart.removeExpectedMetric(Axis.LEFT, COUNT);
    validate();

    toggleChartingOfMetric(AVG_LATENCY);
    defaultChart.removeExpectedMetric(Axis.RIGHT, AVG_LATENCY);
    validate();

    toggleChartingOfMetric(MIN_LATENCY); // remove the last metric
    defaultChart.removeExpectedMetric(Axis.RIGHT, MIN_LATENCY);
    validate();

    toggleChartingOfMetric(MIN_LATENCY); // re-add a metric
    defaultChart.addExpectedMetric(Axis.LEFT, MIN_LATENCY);
    validate();
  }


  private boolean removeExpectedChart(final ExpectedChart expectedChart) {
    return expectedCharts.remove(expectedChart);
  }


  /**
   * The chart count is checked first, then each model; a view chart that no model maps to is
   * caught only by the count.
   */
  private void validate() {
    int expectedNumberOfCharts = expectedCharts.size();
    int actualNumberOfCharts = multiChartView.getChartList().size();
    assertEquals("Expected number of charts: " + expectedNumberOfCharts + "; actual: " + actualNumberOfCharts,
                 expectedNumberOfCharts, actualNumberOfCharts);

    for (ExpectedChart expectedChart : expectedCharts) {
      expectedChart.validate();
    }
  }


  /**
   * Selecting the metric's property row first makes the checkbox click act on that metric; because
   * the click toggles, the same call both adds and removes.
   */
  private void toggleChartingOfMetric(final Metric metric) {
    selectMetric(metric);
    diagnosticsInspector.clickAddMetricToChartCheckBox();
    waitForData();
  }


  /**
   * Looks up the inspector row by the metric's formatted label, selects it, then asserts that the
   * selection took.
   */
  private void selectMetric(final Metric metric) {
    String propertyName = diagnosticsInspector.getFormatting().getMetricLabel(metric);
    Property property = diagnosticsInspector.findPropertyForTesting(propertyName);
    diagnosticsInspector.getPropertyTable().setSelectedProperty(property);
    verifySelectedMetric(metric);
  }


  private void verifySelectedMetric(final Metric metric) {
    PropertyTable propertyTable = diagnosticsInspector.getPropertyTable();
    Property selectedProperty = propertyTable.getSelectedProperty();
    String expectedName = diagnosticsInspector.getFormatting().getMetricLabel(metric);
    String actualName = selectedProperty.getName();
    assertEquals("Expected selected metric: " + expectedName + "; actual selection: " + actualName,
                 expectedName, actualName);
  }

  /**
   * Hand-written enum on the Enum_ runtime class: enumName and ordinal go to the base class, and
   * name holds the lower-case text used in assertion messages.
   */
  private static final class Axis extends Enum_ {

    public static final Axis LEFT = new Axis("LEFT", 0, "left");
    public static final Axis RIGHT = new Axis("RIGHT", 1, "right");

    public final String name;

    private static final Axis[] VALUES = { LEFT, RIGHT };

    /**
     * Returns a copy so callers cannot change VALUES.
     */
    public static final Axis[] values() {
      return VALUES.clone();
    }

    public static Axis valueOf(String name) {
      return (Axis)Enum_.valueOf(Axis.class, name);
    }

    private Axis(String enumName, int ordinal, String name) {
      super(enumName, ordinal);
      this.name = name;
    }
  }

  /**
   * Inner class so it can reach the test's expectedCharts, multiChartView and
   * diagnosticsInspector. Both axis sets are created in the constructor, so get(LEFT) and
   * get(RIGHT) are never null.
   */
  private class ExpectedChart {

    private final Map<Axis, Set<Metric>> expectedMetricMap = new HashMap<Axis, Set<Metric>>();


    public ExpectedChart() {
      expectedMetricMap.put(Axis.LEFT, new HashSet<Metric>());
      expectedMetricMap.put(Axis.RIGHT, new HashSet<Metric>());
      expectedCharts.add(this);
    }


    /**
     * Returns false when the metric was already present; removeExpectedMetric likewise returns
     * false when it was absent.
     */
    public boolean addExpectedMetric(Axis axis, Metric metric) {
      return expectedMetricMap.get(axis).add(metric);
    }


    public boolean removeExpectedMetric(Axis axis, Metric metric) {
      return expectedMetricMap.get(axis).remove(metric);
    }


    public void validate() {
      DiagnosticsChart actualChart = findActualChart();
      Assert.assertNotNull(actualChart);
      validateMetricsOnAxis(actualChart, Axis.LEFT);
      validateMetricsOnAxis(actualChart, Axis.RIGHT);
      actualChart.validateRenderers();
    }


    /**
     * Locates the real chart through any one expected metric. A model with no metrics can only
     * match when the view shows exactly one chart, which is then taken to be it.
     */
    private DiagnosticsChart findActualChart() {
      Metric metric = findAnyMetric();
      if (metric != null) {
        return multiChartView.getChartForMetric(metric);
      } else {
        List<? extends DiagnosticsChart> chartList = multiChartView.getChartList();
        Assert.assertEquals("A chart with no metrics should only be shown if there are no other charts",
                            chartList.size(), 1);
        return chartList.get(0);
      }
    }


    /**
     * Takes a metric from whichever set the HashMap iterates first; any metric of the model
     * identifies the same chart.
     */
    private Metric findAnyMetric() {
      for (Set<Metric> metricSet : expectedMetricMap.values()) {
        if (!metricSet.isEmpty()) {
          return metricSet.iterator().next();
        }
      }
      return null;
    }


    /**
     * Two-way check: each expected metric must map to exactly this axis's data source, and every
     * other metric in the map must map to a different source. Example: with AVG_LATENCY expected
     * on the right and heap also mapped to the right source, the second loop fails on heap.
     */
    private void validateMetricsOnAxis(final DiagnosticsChart actualChart, Axis axis) {
      IlvDataSource expectedDataSource = getDataSource(actualChart, axis);
      Formatting formatting = diagnosticsInspector.getFormatting();
      Set<Metric> expectedMetrics = expectedMetricMap.get(axis);

      Map<Metric, IlvDefaultDataSource> dataSourceMap = actualChart.getDataSourceMap();
      for (Metric metric : expectedMetrics) {
        IlvDefaultDataSource dataSource = dataSourceMap.get(metric);
        Assert.assertNotNull("Missing metric on chart: " + formatting.getMetricLabel(metric), dataSource);
        Assert.assertSame("Metric not on " + axis.name + " axis: " + formatting.getMetricLabel(metric),
                          expectedDataSource, dataSource);
      }

      // Removing through keySet drops those entries from the map returned by getDataSourceMap,
      // leaving only metrics not expected on this axis.
      dataSourceMap.keySet().removeAll(expectedMetrics);
      for (Map.Entry<Metric, IlvDefaultDataSource> entry : dataSourceMap.entrySet()) {
        Assert.assertNotSame("Unexpected metric on " + axis.name + " axis: " +
                             formatting.getMetricLabel(entry.getKey()), expectedDataSource, entry.getValue());
      }
    }


    /**
     * Maps the axis to the chart's left or right data source; the exception is reached only for an
     * axis that is neither LEFT nor RIGHT.
     */
    private IlvDataSource getDataSource(final DiagnosticsChart actualChart, Axis axis) {
      if (axis == Axis.LEFT) {
        return actualChart.getDataSourceLeft();
      } else if (axis == Axis.RIGHT) {
        return actualChart.getDataSourceRight();
      }
      throw new IllegalStateException();
    }

  }
}
