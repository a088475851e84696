/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): shows information on the highlighted data point as the tool tip of the chart area.
 */
package ilog.views.chart.interactor;

import java.awt.event.MouseEvent;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvDisplayPoint;

public class IlvChartInfoViewInteractor extends IlvChartHighlightInteractor {

    protected void doIt(IlvDisplayPoint dp, boolean highlight, MouseEvent event) {
        super.doIt(dp, highlight, event);
        IlvChart chart = getChart();
        if (chart != null) {
            chart.getChartArea().setToolTipText(highlight ? getInfoText(dp) : null);
        }
    }

    /** The text shown for a point: its data set name and its x and y as labelled by the scales. */
    protected String getInfoText(IlvDisplayPoint dp) {
        IlvChart chart = getChart();
        String x = chart != null ? chart.getXScale().computeLabel(dp.getXData()) : String.valueOf(dp.getXData());
        String name = dp.getDataSet().getName();
        return (name != null ? name + ": " : "") + x + ", " + dp.getYData();
    }
}
