/*
 * Builds a lock-statistics table from profiler data. A listener registered on a DataSource keeps
 * only the flat records whose data is an ObjectLock and whose count is nonzero, and passes them to
 * the base aggregate table model. Columns 1, 2 and 6 get their class, rendering type and value
 * here. The other columns fall through to the base class: column 0 and columns 3 to 5, which read
 * the latency total, average and count. Subclasses implement dataArrived, which the listener calls
 * only when an update holds at least one lock record; the last RootList seen is kept for
 * navigation.
 */
package com.melsaro.diagnostics.client.feature.synch;

import com.melsaro.diagnostics.client.component.helpers.AggregateEventTableModel;
import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.node.ILayeredData;
import com.melsaro.diagnostics.common.data.graph.node.ObjectLock;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;
import java.util.Iterator;

abstract class AllMonitorsTableModel extends AggregateEventTableModel {

    public AllMonitorsTableModel() {
        // Each row pairs a column header with the Metric the base model uses to read that column;
        // a null metric marks a column whose class, type or value is supplied by the overrides
        // below.
        super(new Object[][] {
            {"Lock Class", null},
            {"Total wait time(ms)", null},
            {"Avg wait time(ms)", null},
            {"Total time held(ms)", Metric.getMetric(Metric.Type.TOTAL, "latency")},
            {"Avg time held(ms)", Metric.getMetric(Metric.Type.AVERAGE, "latency")},
            {"Count", Metric.getMetric(Metric.Type.COUNT, "latency")},
            {"         Layer         ", null}
        });
    }


    protected Class getColumnClass(int col, Metric metric) {
        switch (col) {
            case 1:
                return Long.class;
            case 2:
                return Double.class;
            case 6:
                return String.class;
        }
        return super.getColumnClass(col, metric);
    }


    protected TableRendering.ColumnType getColumnType(int col, Metric metric) {
        switch (col) {
            case 1:
                return TableRendering.ColumnType.US_TOTAL_LATENCY;
            case 2:
                return TableRendering.ColumnType.US_AVG_LATENCY;
            case 6:
                return TableRendering.ColumnType.LABEL;
        }
        return super.getColumnType(col, metric);
    }

    private RootList rootList;

    protected abstract void dataArrived();

    /**
     * Column 6 yields the layer name when the record's node data is layered and an empty string
     * otherwise; columns not listed here are read by the base model through their Metric.
     */
    protected Object getValueAt(int col, IRecord r, Metric metric) {
        IAggregateRecord record = (IAggregateRecord) r;
        switch (col) {
            case 1:
                return new Long(0);// totalWaitTime
            case 2:
                return new Long(0); // avgWaitTime
            case 6:
                INodeData data = record.getData();
                if (data instanceof ILayeredData) {
                    return ((ILayeredData) data).getLayerData().getName();
                }
                return "";
        }
        return super.getValueAt(col, record, metric);
    }

    private DataListener dataListener;

    /**
     * Removes the listener registered by an earlier call before creating a new one, so calling
     * again with the same source leaves a single listener from this model on it.
     */
    protected void addListener(DataSource dataSource) {
        if (dataListener != null) {
            dataSource.removeListener(dataListener);
            dataListener = null;
        }
        dataListener = new DataListener.Adapter() {
            public void dataModelChanged(RootList probeData) {
                // Example: three flat records (a lock with count 4, a lock with count 0 and a
                // non-lock record) yield a list holding only the first.
                ArrayList<IAggregateRecord> al = new ArrayList<IAggregateRecord>();
                for (Iterator it = probeData.getFlatRecordList().iterator(); it.hasNext();) {
                    IAggregateRecord ar = (IAggregateRecord) it.next();
                    if ((ar.getData() instanceof ObjectLock) &&
                        (ar.getCount() != 0)) {
                        al.add(ar);
                    }
                }
                if (al.isEmpty()) {
                }
                else {
                    dataArrived();
                }
                // The list is set even when empty, so an update without lock records clears the
                // table; rootList is replaced afterwards with the data the list came from.
                setRecordList(al);
                rootList = probeData;
            }
        };
        dataSource.addListener(dataListener);
    }

    /**
     * Null until the first update has reached the listener.
     */
    RootList getRootList() {
        return rootList;
    }
}
