/*
 * Backs a table that lists the slowest single instances of one root aggregate record, with columns
 * for name, start, end, total time and exception. setLinkedEvent fills the rows from the record's
 * worst instances. The listener empties the rows on every data-model change, so instances from
 * earlier probe data do not stay on screen. Column 0 and any other unlisted column fall through to
 * RecordTableModel.
 */
package com.melsaro.diagnostics.client.feature.roots;

import com.melsaro.diagnostics.client.component.helpers.RecordTableModel;
import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.rc.retroweaver.runtime.Autobox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class WorstInstancesTableModel extends RecordTableModel {
    private static final String KEY_PREFIX = "profiler.worst_instance_table";

    private DataListener dataListener;

    /**
     * These indices must match the row order of the header array in the constructor. Column 0, the
     * name, has no constant and is handled by the superclass.
     */
    private static final int START_TIME_COL = 1;
    private static final int END_TIME_COL = 2;
    private static final int TOTAL_TIME_COL = 3;
    private static final int EXCEPTION_COL = 4;

    public WorstInstancesTableModel(IResourceManager resourceManager) {
        // Each entry pairs a header label with a metric. Only the total-time column carries one,
        // the TOTAL latency metric. The other columns compute their values in getValueAt.
        super(new Object[][]{
                {resourceManager.getString(KEY_PREFIX + ".name_column"), null},
                {"          " + resourceManager.getString(KEY_PREFIX + ".start_time_column") + "         ", null},
                {"         " + resourceManager.getString(KEY_PREFIX + ".end_time_column") + "           ", null},
                {resourceManager.getString(KEY_PREFIX + ".total_time_column"), Metric.getMetric(Metric.Type.TOTAL, "latency")},
                {resourceManager.getString(KEY_PREFIX + ".exception_column"), null}
        });
    }

    protected Class getColumnClass(int col, Metric metric) {
        switch (col) {
            case START_TIME_COL:
            case END_TIME_COL:
                return Double.class;
            case TOTAL_TIME_COL:
                return Double.class;
            case EXCEPTION_COL:
                return Boolean.class;
            default:
                return super.getColumnClass(col, metric);
        }
    }

    protected TableRendering.ColumnType getColumnType(int col, Metric metric) {
        switch (col) {
            case START_TIME_COL:
            case END_TIME_COL:
                return TableRendering.ColumnType.TIMESTAMP;
            case EXCEPTION_COL:
                return TableRendering.ColumnType.BOOLEAN;
            default:
                return super.getColumnType(col, metric);
        }
    }

    protected Object getValueAt(int col, IRecord record, Metric metric) {
        // Every record is assumed to be an IInstanceNode. Any other record type throws
        // ClassCastException here.
        IInstanceNode instance = (IInstanceNode) record;
        switch (col) {
            case START_TIME_COL:
                // Start and end times are divided by 1E06 and rendered as timestamps, so
                // 5,000,000,000 becomes 5000.0.
                return new Double(instance.getStartTime() / 1E06);
            case END_TIME_COL:
                return new Double(instance.getEndTime() / 1E06);
            case TOTAL_TIME_COL:
                // The duration uses a divisor of 1000, not 1E06. For example, start 2,000,000 and
                // end 2,450,000 give 450,000 / 1000 = 450.0.
                double latency = instance.getEndTime() - instance.getStartTime();
                return new Double(latency / 1000);
            case EXCEPTION_COL:
                return Autobox.valueOf(instance.wasExceptionThrown());
            default:
                return super.getValueAt(col, record, metric);
        }
    }

    public void setLinkedEvent(Object linkedEvent) {
        // Null or any other kind of linked event is ignored, and the rows shown stay as they were.
        if (linkedEvent instanceof RootAggregateRecord) {
            RootAggregateRecord rar = (RootAggregateRecord) linkedEvent;
            // The worst instances are copied element by element into a new list, so the model
            // holds its own list rather than the record's collection.
            List worstInstances = new ArrayList();
            for (Iterator i = rar.getWorstInstances().iterator(); i.hasNext();) {
                worstInstances.add(i.next());
            }
            setRecordList(worstInstances);
        }
    }

    protected void addListener(DataSource dataSource) {
        // A listener from an earlier call is removed from the source passed now, so repeated calls
        // with the same source leave just one listener registered.
        if (dataListener != null) {
            dataSource.removeListener(dataListener);
            dataListener = null;
        }

        dataListener = new DataListener.Adapter() {
            public void dataModelChanged(RootList probeData) {
                // Rows are cleared rather than reloaded, because new probe data makes the linked
                // record's instances stale until setLinkedEvent is called again.
                setRecordList(new ArrayList());
            }
        };
        dataSource.addListener(dataListener);
    }
}
