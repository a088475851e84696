/*
 * Formats x-axis values as times, choosing between two date patterns from resources according to
 * how much of the axis is visible.
 */
package com.melsaro.diagnostics.client.component.chart.format;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvAxis;
import ilog.views.chart.IlvValueFormat;

import java.text.Format;
import java.text.SimpleDateFormat;

public class MillisecondLabelFormat implements IlvValueFormat {

  /**
   * Compared with the visible range length; DateFormat treats a numeric value as epoch
   * milliseconds, so this is ten seconds.
   */
  private static final int MAX_TIME_FOR_MS_RESOLUTION = 10000;

  private final IlvAxis axis;

  private final Format millisecondFormat;
  private final Format secondFormat;

  public MillisecondLabelFormat(IlvAxis axis, IResourceManager resourceManager) {
    this.axis = axis;

    String millisecondFormatString = resourceManager.getString("chart_date_format.millisecond");
    millisecondFormat = new SimpleDateFormat(millisecondFormatString);

    String secondFormatString = resourceManager.getString("chart_date_format.second");
    secondFormat = new SimpleDateFormat(secondFormatString);
  }

  public String formatValue(double value) {
    // Short visible ranges are labelled with millisecond resolution
    if (axis.getVisibleRange().getLength() < MAX_TIME_FOR_MS_RESOLUTION) {
      return millisecondFormat.format(value);
    }

    // A visible length of 10000 or more falls through to here; for example, 9999 gives millisecond
    // labels and 10000 gives second labels.
    return secondFormat.format(value);
  }
}
