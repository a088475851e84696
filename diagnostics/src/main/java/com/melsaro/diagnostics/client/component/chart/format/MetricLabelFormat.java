/*
 * Formats y-axis tick values with the shared Formatting routine for the current metric, passing
 * along the axis's data range with each value.
 */
package com.melsaro.diagnostics.client.component.chart.format;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvAxis;
import ilog.views.chart.IlvDataInterval;
import ilog.views.chart.IlvValueFormat;

public class MetricLabelFormat implements IlvValueFormat {

  private Metric metric;
  private final IlvAxis axis;
  private final Formatting formatting;

  public MetricLabelFormat(IlvAxis axis, IResourceManager resourceManager) {
    this.axis = axis;
    formatting = new Formatting(new PropertiesUtil(), resourceManager);
    // Default metric used until setMetric replaces it.
    this.metric = Metric.getMetric(Metric.Type.COUNT, "latency", Metric.Units.COUNT);
  }

  public void setMetric(Metric metric) {
    this.metric = metric;
  }

  public String formatValue(double value) {
    // Read on every call rather than cached, so the min and max handed to Formatting follow the
    // axis as its data changes.
    IlvDataInterval range = axis.getDataRange();

    double min = range.getMin();
    double max = range.getMax();
    return formatting.formatValue(value, metric, true, min, max);
  }
}
