/*
 * Renders each data set as its own polyline child, built in createChild: for a TrendDataSet the
 * child gets a line color looked up in the color map by the trend's entity key, and a stroke
 * chosen by the chart from a base width of 3f. It also gets point markers filled with that same
 * color and outlined in black. Non-trend data sets keep the child's default styles but still get
 * the shared marker. When data sets are removed, RendererUtil detaches them from their children
 * before the superclass updates its own bookkeeping.
 */
package com.melsaro.diagnostics.client.component.view.chart.renderer;

import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.component.view.chart.data.DataSet;
import com.melsaro.diagnostics.client.component.view.chart.data.TrendDataSet;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.format.Formatting;

import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.IlvLegendItem;
import ilog.views.chart.IlvStyle;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.graphic.IlvMarker;
import ilog.views.chart.renderer.IlvPolylineChartRenderer;

import java.awt.Color;
import java.awt.Stroke;

public class DisplayNameLineRenderer extends IlvPolylineChartRenderer {

  private final IlvMarker pointMarker;
  private final ColorManager.ColorMap colorMap;
  private final DiagnosticsChart diagnosticsChart;
  private final Formatting formatting;

  public DisplayNameLineRenderer(ColorManager.ColorMap colorMap, DiagnosticsChart dChart,
      Formatting formatting, IlvMarker pointMarker) {

    this.pointMarker = pointMarker;
    this.colorMap = colorMap;
    this.formatting = formatting;
    this.diagnosticsChart = dChart;

  }

  @Override
  protected void dataSetsRemoved(int firstIdx, int lastIdx, IlvDataSet[] oldDataSets) {

    // Called ahead of the superclass so the removed sets are cleared from the child data sources
    // first; RendererUtil takes the renderer off its chart for this step and puts it back on the
    // same Y axis.
    RendererUtil.removeDataSetFromRenderer(this, firstIdx, lastIdx, oldDataSets);
    super.dataSetsRemoved(firstIdx, lastIdx, oldDataSets);
  }

  @Override
  public IlvLegendItem[] createLegendItems() {

    // TODO: fix legend, this code disables it
    return null;
  }

  @Override
  protected IlvChartRenderer createChild(IlvDataSet ilvDataSet) {

    final DisplayNameSingleLineRenderer r = new DisplayNameSingleLineRenderer(this.formatting);
    // Every data set handed to this renderer must be a DataSet; any other IlvDataSet fails this
    // cast with a ClassCastException.
    final DataSet dataSet = (DataSet) ilvDataSet;

    // TODO: Add support for non-TrendDataSet DataSets
    if (dataSet instanceof TrendDataSet) {
      final EntityKey key = dataSet.getTrendKey();
      final Color seriesColor = this.colorMap.getColor(key);
      final Stroke stroke =
          this.diagnosticsChart.getStrokeForDataSet(3f, (TrendDataSet) dataSet);

      final IlvStyle style =
          new DiagnosticsPolylineStyle(stroke, seriesColor, true);
      r.setStyle(style);

      final IlvStyle pointStyle = new IlvStyle(Color.black, seriesColor);
      r.setMarkerStyle(pointStyle);
    }

    // Applied to every child, trend or not, so all series draw the same marker at size 2.
    r.setMarker(this.pointMarker);
    r.setMarkerSize(2);

    return r;
  }
}
