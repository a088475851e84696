/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a polyline renderer whose children fill the area under each line.
 */
package ilog.views.chart.renderer;

import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.data.IlvDataSet;

public class IlvAreaChartRenderer extends IlvPolylineChartRenderer {

    protected IlvChartRenderer createChild(IlvDataSet dataSet) {
        return new IlvSingleAreaRenderer();
    }
}
