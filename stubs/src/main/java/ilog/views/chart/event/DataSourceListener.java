/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): told when data sets are added to or removed from a data source.
 */
package ilog.views.chart.event;

import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.data.IlvDataSource;

public interface DataSourceListener {

    /** Data sets from index <code>first</code> to <code>last</code> (inclusive) were added. */
    void dataSetsAdded(IlvDataSource source, int first, int last);

    /** Data sets from index <code>first</code> to <code>last</code> of <code>oldDataSets</code> were removed. */
    void dataSetsRemoved(IlvDataSource source, int first, int last, IlvDataSet[] oldDataSets);
}
