/*
 * Stand-in for the ILOG JViews Charts interface of the same name (commercial chart library): an ordered
 * collection of data sets shown by a renderer.
 */
package ilog.views.chart.data;

import java.util.Iterator;

import ilog.views.chart.event.DataSourceListener;

public interface IlvDataSource {

    void addDataSet(IlvDataSet dataSet);

    void addDataSet(int index, IlvDataSet dataSet);

    void addDataSourceListener(DataSourceListener listener);

    boolean containsDataSet(IlvDataSet dataSet);

    IlvDataSet getDataSet(int index);

    int getDataSetCount();

    int getDataSetIndex(IlvDataSet dataSet);

    Iterator getDataSetIterator();

    IlvDataSet[] getDataSets();

    void removeDataSourceListener(DataSourceListener listener);

    /** Replaces the data set at <code>index</code>; a <code>null</code> data set removes that entry. */
    void setDataSet(int index, IlvDataSet dataSet);

    void setDataSets(IlvDataSet[] dataSets);
}
