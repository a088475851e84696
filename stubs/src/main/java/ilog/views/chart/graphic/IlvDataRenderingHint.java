/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): changes the style of single data points.
 */
package ilog.views.chart.graphic;

import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvStyle;

public interface IlvDataRenderingHint {

    /** The style for <code>dp</code>, given the style it would have without the hint. */
    IlvStyle getStyle(IlvDisplayPoint dp, IlvStyle defaultStyle);
}
