/*
 * Supplies a transparent, antialiased chart base with dashed black grids, tick fonts and a
 * gradient plot background, and leaves x-axis labelling and renderers to subclasses. The
 * constructor only prepares an empty data source and the y-axis label format. A subclass must call
 * build() once its own fields are set. That call then configures the x axis, the y axis, the chart
 * area, the interactors and the renderers, in that order.
 */
package com.melsaro.diagnostics.client.component.chart;

import com.melsaro.diagnostics.client.component.chart.format.MetricLabelFormat;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvColor;
import ilog.views.chart.IlvValueFormat;
import ilog.views.chart.data.IlvDefaultDataSource;

import java.awt.Color;
import java.awt.Paint;

import javax.swing.BorderFactory;

public abstract class AbstractChart extends IlvChart {

  protected static final int LINE_THICKNESS = 3;
  protected static final int MARKER_SIZE = 2;
  /**
   * Bound to y axis 0 and kept for the chart's lifetime, so setYAxisMetric changes later labels
   * without replacing the format.
   */
  private final MetricLabelFormat metricLabelFormat;

  protected abstract IlvValueFormat getXLabelFormat();


  protected abstract void setupRenderers();

  public AbstractChart(IResourceManager resourceManager) {
    setOpaque(false);
    setBackgroundPaint(null);
    setAntiAliasing(true);

    setBorder(BorderFactory.createEmptyBorder());

    setDataSource(new IlvDefaultDataSource());

    metricLabelFormat = new MetricLabelFormat(getYAxis(0), resourceManager);
  }

  /**
   * Not called from the constructor, because the abstract hooks it reaches can read subclass
   * fields that are assigned only after super() returns.
   */
  protected void build() {
    setupXAxis();
    setupYAxis();
    setupChartArea();
    setupInteractors();
    setupRenderers();
  }

  private void setupXAxis() {
    getXAxis().setAutoVisibleRange(true);

    getXGrid().setMajorStroke(ColorsAndBorders.DASHED_LINE_STROKE);
    getXGrid().setMajorPaint(Color.black);

    getXScale().setLabelFont(ColorsAndBorders.TICK_FONT);

    getXScale().setLabelFormat(getXLabelFormat());
  }

  private void setupYAxis() {
    getYAxis(0).setAutoVisibleRange(true);

    getYGrid(0).setMajorStroke(ColorsAndBorders.DASHED_LINE_STROKE);
    getYGrid(0).setMajorPaint(Color.black);

    getYScale(0).setLabelFont(ColorsAndBorders.TICK_FONT);
    getYScale(0).setLabelFormat(getYLabelFormat());


  }

  protected IlvValueFormat getYLabelFormat() {
    return metricLabelFormat;
  }


  /**
   * The format reads its metric on every formatValue call, so the change shows on the next repaint
   * of the y-axis labels.
   */
  protected void setYAxisMetric(Metric metric) {
    metricLabelFormat.setMetric(metric);
  }

  protected void setupChartArea() {

    setChartAreaBorder(BorderFactory.createEmptyBorder());

    getChartArea().setFilledPlottingArea(true);
    getChartArea().setBackgroundPaint(null);

    Paint plotBackground = IlvColor.getGradient(1,
            ColorsAndBorders.BG_GRADIENT_COLOR);

    getChartArea().setPlotBackground(plotBackground);

  }

  /**
   * Empty hook; overrides add interactors and may call super first.
   */
  protected void setupInteractors() {

  }
}
