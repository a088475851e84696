/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): told of data-set content changes.
 */
package ilog.views.chart.event;

import ilog.views.chart.data.IlvDataSet;

public interface DataSetListener {

    void dataSetContentsChanged(IlvDataSet dataSet);
}
