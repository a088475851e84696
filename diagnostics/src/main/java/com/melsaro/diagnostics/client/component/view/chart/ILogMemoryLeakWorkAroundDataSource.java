package com.melsaro.diagnostics.client.component.view.chart;

import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.event.DataSourceListener;

import java.util.Iterator;

/**
 * This class is used as a work around for an ILOG memory leak.  It is a data
 * source that holds no data sets and ignores all changes and listeners.
 */
class ILogMemoryLeakWorkAroundDataSource implements IlvDataSource {

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#addDataSet(ilog.views.chart.data.IlvDataSet)
     */
    public void addDataSet(IlvDataSet dataSet) {
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#addDataSet(int, ilog.views.chart.data.IlvDataSet)
     */
    public void addDataSet(int index, IlvDataSet dataSet) {
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#addDataSourceListener(ilog.views.chart.event.DataSourceListener)
     */
    public void addDataSourceListener(DataSourceListener listener) {
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#containsDataSet(ilog.views.chart.data.IlvDataSet)
     */
    public boolean containsDataSet(IlvDataSet dataSet) {
        // Reports itself as empty everywhere, so a chart holding this source keeps no data sets
        // and no listeners.
        return false;
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#getDataSet(int)
     */
    public IlvDataSet getDataSet(int index) {
        // Callers must check for null; SeriesLegend does so before casting.
        return null;
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#getDataSetCount()
     */
    public int getDataSetCount() {
        return 0;
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#getDataSetIndex(ilog.views.chart.data.IlvDataSet)
     */
    public int getDataSetIndex(IlvDataSet dataSet) {
        // Returns 0 even for a data set it does not contain.
        return 0;
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#getDataSetIterator()
     */
    public Iterator getDataSetIterator() {
        // Returns null, so callers must use getDataSets or the count rather than iterating.
        return null;
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#getDataSets()
     */
    public IlvDataSet[] getDataSets() {
        // An empty array, not null, so loops over the data sets simply do nothing.
        return new IlvDataSet[0];
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#removeDataSourceListener(ilog.views.chart.event.DataSourceListener)
     */
    public void removeDataSourceListener(DataSourceListener listener) {
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#setDataSet(int, ilog.views.chart.data.IlvDataSet)
     */
    public void setDataSet(int index, IlvDataSet dataSet) {
    }

    /* (non-Javadoc)
     * @see ilog.views.chart.data.IlvDataSource#setDataSets(ilog.views.chart.data.IlvDataSet[])
     */
    public void setDataSets(IlvDataSet[] dataSet) {
    }

}
