/*
 * Stand-in for the ILOG JViews Charts class of the same name (commercial chart library): a data set held
 * in memory, with optional labels, batched change notification and listeners.
 */
package ilog.views.chart.data;

import java.util.ArrayList;
import java.util.List;

import ilog.views.chart.IlvDataInterval;
import ilog.views.chart.event.DataSetListener;
import ilog.views.chart.util.IlvDoubleArray;

public class IlvDefaultDataSet implements IlvDataSet {

    protected IlvDoubleArray xValues = new IlvDoubleArray();
    protected IlvDoubleArray yValues = new IlvDoubleArray();

    private String name;
    private String[] dataLabels;
    private int batchDepth;
    private boolean changedInBatch;
    private final List<DataSetListener> dataSetListeners = new ArrayList<DataSetListener>();

    public IlvDefaultDataSet() {
        this(null);
    }

    public IlvDefaultDataSet(String name) {
        this.name = name;
    }

    /** A data set whose x values are the indexes 0..n-1 of the given y values. */
    public IlvDefaultDataSet(String name, double[] yValues) {
        this(name);
        for (int i = 0; i < yValues.length; i++) {
            this.xValues.add(i);
            this.yValues.add(yValues[i]);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDataCount() {
        return xValues.size();
    }

    public double getXData(int index) {
        return xValues.get(index);
    }

    public double getYData(int index) {
        return yValues.get(index);
    }

    public String getDataLabel(int index) {
        return (dataLabels != null && index < dataLabels.length) ? dataLabels[index] : null;
    }

    public void setDataLabels(String[] labels) {
        this.dataLabels = labels;
        fireDataChanged();
    }

    public void addData(double x, double y) {
        xValues.add(x);
        yValues.add(y);
        fireDataChanged();
    }

    public void setData(int index, double x, double y) {
        xValues.set(index, x);
        yValues.set(index, y);
        fireDataChanged();
    }

    /** Replaces all values by the first <code>count</code> entries of the given arrays. */
    public void setData(double[] x, double[] y, int count) {
        xValues = new IlvDoubleArray(x, count);
        yValues = new IlvDoubleArray(y, count);
        fireDataChanged();
    }

    public IlvDataPoints getData() {
        IlvDataPoints points = new IlvDataPoints(getDataCount());
        for (int i = 0; i < getDataCount(); i++) {
            points.add(xValues.get(i), yValues.get(i));
        }
        return points;
    }

    public IlvDataInterval getXRange() {
        return range(xValues);
    }

    public IlvDataInterval getYRange() {
        return range(yValues);
    }

    private static IlvDataInterval range(IlvDoubleArray values) {
        IlvDataInterval interval = new IlvDataInterval();
        for (int i = 0; i < values.size(); i++) {
            interval.add(values.get(i));
        }
        return interval;
    }

    /** Starts a batch of changes: listeners hear of them once, at the matching {@link #endBatch()}. */
    public void startBatch() {
        batchDepth++;
    }

    public void endBatch() {
        if (batchDepth > 0 && --batchDepth == 0 && changedInBatch) {
            changedInBatch = false;
            fireDataChanged();
        }
    }

    public void addDataSetListener(DataSetListener listener) {
        if (listener != null && !dataSetListeners.contains(listener)) {
            dataSetListeners.add(listener);
        }
    }

    public void removeDataSetListener(DataSetListener listener) {
        dataSetListeners.remove(listener);
    }

    protected void fireDataChanged() {
        if (batchDepth > 0) {
            changedInBatch = true;
            return;
        }
        for (DataSetListener listener : new ArrayList<DataSetListener>(dataSetListeners)) {
            listener.dataSetContentsChanged(this);
        }
    }

    public String toString() {
        return String.valueOf(name);
    }
}
