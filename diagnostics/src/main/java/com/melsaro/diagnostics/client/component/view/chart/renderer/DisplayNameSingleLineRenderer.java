package com.melsaro.diagnostics.client.component.view.chart.renderer;

import com.melsaro.diagnostics.common.format.Formatting;

import ilog.views.chart.IlvLegendItem;
import ilog.views.chart.renderer.IlvSinglePolylineRenderer;

/**
 * Line renderer that uses the display name of its trend as the legend text.
 * <p>
 * The reason for creating this class instead of using the default one is that
 * we need to modify the getLegendText method of the default renderer. This
 * method is public.
 * </p>
 */
class DisplayNameSingleLineRenderer extends IlvSinglePolylineRenderer {

  private final Formatting formatting;

  /**
   * Create a new instance.
   */
  public DisplayNameSingleLineRenderer(Formatting formatting) {
    this.formatting = formatting;
  }

  @Override
  public IlvLegendItem[] createLegendItems() {

    // This disables the legend.
    return null;
  }

  /**
   * Get the legend text: the display name followed by the metric label.
   */
  @Override
  public String getLegendText(IlvLegendItem li) {

    // Gives "display name (metric label)" when formatting is set; for example "Server1 (Latency)".
    String displayName = RendererUtil.getDisplayName(getDataSource(), this.formatting);
    if (null == displayName) {
      return super.getLegendText(li);
    }
    else {
      return displayName;
    }
  }
}
