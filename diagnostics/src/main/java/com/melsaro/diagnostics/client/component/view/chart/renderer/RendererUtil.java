package com.melsaro.diagnostics.client.component.view.chart.renderer;

import com.melsaro.diagnostics.client.component.view.chart.data.DataSet;
import com.melsaro.diagnostics.client.component.view.chart.data.TrendDataSet;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.format.Formatting;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.renderer.IlvPolylineChartRenderer;

/**
 * Static helpers shared by the display-name renderers.
 */
class RendererUtil {

  private RendererUtil() {
    // not for instantiation
  }

  /**
   * Returns the display name of the trend in question, without any metric data.
   * @param datasource an IlvDataSource containing a TrendDataSet
   */
  static String getDisplayName(IlvDataSource datasource) {
    return getDisplayName(datasource, null);
  }

  /**
   * Return the displayName for the given trend, with metric label data.
   * @param datasource
   * @param formatting
   * @return String label
   */
  static String getDisplayName(IlvDataSource datasource, Formatting formatting) {
    // Only the first data set of the source is consulted; other sets in the same source are
    // ignored.
    if (null == datasource) {
      return null;
    }
    DataSet dataSet = (DataSet) datasource.getDataSet(0);
    if (!(dataSet instanceof TrendDataSet)) {
      return null;
    }

    Trend trend = ((TrendDataSet) dataSet).getTrend();
    EntityKey key = trend.getUniqueKey();

    // The label is taken from the last element of the trend key.
    String displayName = key.getLast().getDisplayName();

    if (null != formatting) {

      // A null display name would throw NullPointerException here, because StringBuffer rejects
      // null.
      StringBuffer label = new StringBuffer(displayName);

      final Metric trendMetric = trend.getMetric();
      label.append(" (");
      label.append(formatting.getMetricLabel(trendMetric));
      label.append(")");

      return label.toString();
    }
    else {
      return displayName;
    }
  }

  /**
   * Detaches the removed data sets from the children of the renderer. This is
   * set aside as a helper method so that the display name renderers can share
   * code. The renderer is temporarily removed from its chart while this is done.
   */
  static void removeDataSetFromRenderer(IlvPolylineChartRenderer renderer, int firstIdx, int lastIdx, IlvDataSet[] oldDataSets) {
    // Save the current Y axis value
    final int yAxisIdx = renderer.getYAxisIdx();
    // Save the chart
    final IlvChart prevChart = renderer.getChart();

    // Cut the association to the chart
    if (prevChart != null) {
      // The renderer is taken off its chart while the children are changed and is added back
      // afterwards on the same Y axis index.
      prevChart.removeRenderer(renderer);
    }

    // The renderer contains an IlvDataSet per defined IlvDataSet
    // So we have to update the renderer's IlvDataSet list too
    for (int i = firstIdx; i <= lastIdx; i++) {
      // oldDataSets is indexed by the original positions, so firstIdx..lastIdx must be valid
      // indexes into it.
      final IlvDataSet set = oldDataSets[i];
      final IlvChartRenderer child = renderer.getChild(set);
      if (child != null) {
        final int idx = child.getDataSetIndex(set);
        if (idx != -1) {
          // The slot is cleared by setting it to null rather than removed, so the other data sets
          // in the child keep their indexes.
          child.getDataSource().setDataSet(idx, null);
          if (!child.isViewable()) {
            try {
              child.setParent(null);
            } catch (NullPointerException e) {
              // ignored
            }
          }
        }
      }
    }

    // Set back the chart to the renderer
    if (prevChart != null) {
      prevChart.addRenderer(renderer, yAxisIdx);
    }
  }

}
