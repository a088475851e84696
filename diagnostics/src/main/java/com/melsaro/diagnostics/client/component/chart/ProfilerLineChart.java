/*
 * Draws one or more line series against a time x axis, each as a thick polyline with small circle
 * markers. The constructor stores the resource manager before calling build(). This order matters
 * because the inherited build sequence calls getXLabelFormat and setupInteractors, and both need
 * that field. A tooltip interactor and a multi-series renderer are installed during that sequence.
 */
package com.melsaro.diagnostics.client.component.chart;

import com.melsaro.diagnostics.client.component.chart.format.MillisecondLabelFormat;
import com.melsaro.diagnostics.client.component.chart.interactors.SimpleToolTipInteractor;
import com.melsaro.diagnostics.client.component.view.chart.renderer.DiagnosticsPolylineStyle;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.IlvStyle;
import ilog.views.chart.IlvValueFormat;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.graphic.IlvMarkerFactory;
import ilog.views.chart.renderer.IlvPolylineChartRenderer;
import ilog.views.chart.renderer.IlvSinglePolylineRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class ProfilerLineChart extends AbstractChart {

  private final IResourceManager resourceManager;

  public ProfilerLineChart(IResourceManager resourceManager) {
    super(resourceManager);
    this.resourceManager = resourceManager;
    build();
  }

  protected IlvValueFormat getXLabelFormat() {
    // Called from setupXAxis during build; the returned format checks the x axis's visible range
    // on each call, so the labels switch resolution as the range changes.
    return new MillisecondLabelFormat(getXAxis(), resourceManager);
  }


  protected void setupInteractors() {
    super.setupInteractors();
    SimpleToolTipInteractor toolTipInteractor = new SimpleToolTipInteractor(resourceManager);
    addInteractor(toolTipInteractor);
  }

  protected void setupRenderers() {
    setRenderingType(5);

    setRenderer(0, new MultiLineRenderer());
  }

  private static class MultiLineRenderer extends IlvPolylineChartRenderer {
    /**
     * Each data set takes a colour from its index in the data source modulo the style table
     * length; with four styles, data set 5 takes style 1. Only the stroke colour comes from that
     * style: the line width is LINE_THICKNESS, and the marker style pairs black with the series
     * colour.
     */
    protected IlvChartRenderer createChild(IlvDataSet dataSet) {

      IlvSinglePolylineRenderer childRenderer = (IlvSinglePolylineRenderer) super.createChild(dataSet);

      int childIndex = getDataSource().getDataSetIndex(dataSet);
      int styleIndex = childIndex % ColorsAndBorders.AC_LINE_STYLES.length;
      Color color = ColorsAndBorders.AC_LINE_STYLES[styleIndex].getStrokeColor();

      Stroke stroke = new BasicStroke(LINE_THICKNESS);
      IlvStyle style = new DiagnosticsPolylineStyle(stroke, color, true);

      childRenderer.setMarker(IlvMarkerFactory.getCircleMarker());
      childRenderer.setStyle(style);
      childRenderer.setMarkerStyle(new IlvStyle(Color.black, color));
      childRenderer.setMarkerSize(MARKER_SIZE);

      return childRenderer;
    }
  }
}
