/*
 * Builds a tooltip with the time and the value of the data point under the pointer, each prefixed
 * by a label read once from resources.
 */
package com.melsaro.diagnostics.client.component.chart.interactors;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvScale;
import ilog.views.chart.IlvValueFormat;
import ilog.views.chart.interactor.IlvChartInfoViewInteractor;

public class SimpleToolTipInteractor extends IlvChartInfoViewInteractor {

  private final String xLabel;
  private final String yLabel;


  public SimpleToolTipInteractor(IResourceManager resourceManager) {
    this.xLabel = resourceManager.getString("chart.simple_tooltip.time");
    this.yLabel = resourceManager.getString("chart.simple_tooltip.value");
  }


  protected String getInfoText(IlvDisplayPoint dp) {
    IlvScale xScale = getChart().getXScale();
    // Reuses the x scale's own label format, so the tooltip time has the same resolution as the
    // axis ticks; the y value is cast to long, so 12.9 shows as 12.
    IlvValueFormat xLabelFormat = xScale.getLabelFormat();

    return new StringBuffer()
            .append(xLabel).append(": ").append(xLabelFormat.formatValue(dp.getXData()))
            .append("  ")
            .append(yLabel).append(": ").append((long) dp.getYData()).toString();
  }
}
