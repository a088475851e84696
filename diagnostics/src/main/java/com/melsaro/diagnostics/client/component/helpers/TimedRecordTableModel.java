/*
 * Table model for timed records. A column whose metric type is TOTAL is declared as Long and shows
 * the record's total time divided by 1000 as a Double. Every other column is left to
 * RecordTableModel.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.ArrayList;
import java.util.Collection;

public class TimedRecordTableModel extends RecordTableModel
{
    /**
     * Starts with no column definitions and an empty record list.
     */
    public TimedRecordTableModel() {
        this(new Object[][] { });
    }

    public TimedRecordTableModel(Object[][] columns) {
        this(columns, new ArrayList());
    }

    public TimedRecordTableModel(Object[][] columns, Collection<IRecord> c) {
        super(columns, c);
    }

    protected Class<?> getColumnClass(int col, Metric metric) {
        if(null != metric) {
            switch(metric.type) {
                case TOTAL:
                    return Long.class;
            }
        }
        return super.getColumnClass(col, metric);
    }

    protected Object getValueAt(int col, IRecord record, Metric metric) {
        // The cast runs before any metric check, so every record must be an ITimedRecord, even for
        // columns that are not TOTAL.
        ITimedRecord timedRecord = (ITimedRecord)record;
        if(null != metric) {
            switch(metric.type) {
                case TOTAL:
                    // A total time of 2500 becomes 2.5.
                    return new Double(timedRecord.getTotalTime() / 1000.0);
            }
        }
        return super.getValueAt(col, record, metric);
    }
}
