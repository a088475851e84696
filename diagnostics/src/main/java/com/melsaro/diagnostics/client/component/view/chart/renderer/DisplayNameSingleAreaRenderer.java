package com.melsaro.diagnostics.client.component.view.chart.renderer;

import ilog.views.chart.IlvLegendItem;
import ilog.views.chart.renderer.IlvSingleAreaRenderer;

/**
 * Area renderer that uses the display name of its trend as the legend text.
 * <p>
 * The reason for creating this class instead of using the default one is that
 * we need to modify the getLegendText method of the default renderer. This
 * method is public.
 * </p>
 */
class DisplayNameSingleAreaRenderer extends IlvSingleAreaRenderer {

  @Override
  public IlvLegendItem[] createLegendItems() {
    // This disables the legend.
    return null;
  }

  /**
   * The legend text is the trend display name, or the default text when the data source holds no
   * TrendDataSet.
   */
  @Override
  public String getLegendText(IlvLegendItem li) {
    // No Formatting is passed here, so area legends carry no metric label, unlike line legends.
    String displayName = RendererUtil.getDisplayName(getDataSource());

    if (null == displayName) {
      return super.getLegendText(li);
    }
    else {
      return displayName;
    }
  }

}
