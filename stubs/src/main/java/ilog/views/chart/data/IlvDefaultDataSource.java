/*
 * Stand-in for the ILOG JViews Charts class of the same name (commercial chart library): a list of data
 * sets that tells its listeners of additions and removals.
 */
package ilog.views.chart.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ilog.views.chart.event.DataSourceListener;

public class IlvDefaultDataSource implements IlvDataSource {

    private final List<IlvDataSet> dataSets = new ArrayList<IlvDataSet>();
    private final List<DataSourceListener> listeners = new ArrayList<DataSourceListener>();

    public IlvDefaultDataSource() {
    }

    public IlvDefaultDataSource(IlvDataSet[] dataSets) {
        setDataSets(dataSets);
    }

    public void addDataSet(IlvDataSet dataSet) {
        addDataSet(dataSets.size(), dataSet);
    }

    public void addDataSet(int index, IlvDataSet dataSet) {
        if (dataSet == null || dataSets.contains(dataSet)) {
            return;
        }
        dataSets.add(index, dataSet);
        for (DataSourceListener listener : new ArrayList<DataSourceListener>(listeners)) {
            listener.dataSetsAdded(this, index, index);
        }
    }

    public boolean containsDataSet(IlvDataSet dataSet) {
        return dataSets.contains(dataSet);
    }

    public IlvDataSet getDataSet(int index) {
        return (index >= 0 && index < dataSets.size()) ? dataSets.get(index) : null;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public int getDataSetIndex(IlvDataSet dataSet) {
        return dataSets.indexOf(dataSet);
    }

    public Iterator getDataSetIterator() {
        return new ArrayList<IlvDataSet>(dataSets).iterator();
    }

    public IlvDataSet[] getDataSets() {
        return dataSets.toArray(new IlvDataSet[dataSets.size()]);
    }

    public void setDataSet(int index, IlvDataSet dataSet) {
        if (index == dataSets.size() && dataSet != null) {
            addDataSet(dataSet);
            return;
        }
        IlvDataSet[] old = getDataSets();
        dataSets.remove(index);
        fireRemoved(index, index, old);
        if (dataSet != null) {
            addDataSet(index, dataSet);
        }
    }

    public void setDataSets(IlvDataSet[] newDataSets) {
        if (!dataSets.isEmpty()) {
            IlvDataSet[] old = getDataSets();
            dataSets.clear();
            fireRemoved(0, old.length - 1, old);
        }
        if (newDataSets != null) {
            for (IlvDataSet dataSet : newDataSets) {
                addDataSet(dataSet);
            }
        }
    }

    private void fireRemoved(int first, int last, IlvDataSet[] old) {
        for (DataSourceListener listener : new ArrayList<DataSourceListener>(listeners)) {
            listener.dataSetsRemoved(this, first, last, old);
        }
    }

    public void addDataSourceListener(DataSourceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDataSourceListener(DataSourceListener listener) {
        listeners.remove(listener);
    }
}
