/*
 * Maps aggregate-record metrics to table cells. For count, exception-count, CPU-total and average
 * metric types it supplies the column class and reads the value from an IAggregateTimedRecord.
 * Every other type, or a null metric, is passed to the superclass.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.Collection;

/**
 * A mapping between aggregate cost event data and a table model.
 */
public abstract class AggregateEventTableModel extends TimedRecordTableModel {
    public AggregateEventTableModel() {
        super();
    }

    public AggregateEventTableModel(Object[][] columns) {
        super(columns);
    }

    public AggregateEventTableModel(Object[][] columns, Collection<IRecord> c) {
        super(columns, c);
    }

    /**
     * The classes returned here match the objects getValueAt builds: Long for counts and CPU
     * totals, Double for averages.
     */
    protected Class<?> getColumnClass(int col, Metric metric) {
        if (null != metric) {
            switch (metric.type) {
                case COUNT:
                case EXCEPTION_COUNT:
                case TOTAL_CPU:
                case EXCLUSIVE_TOTAL_CPU:
                    return Long.class;
                case AVERAGE:
                case AVERAGE_CPU:
                case EXCLUSIVE_AVERAGE_CPU:
                    return Double.class;
            }
        }
        return super.getColumnClass(col, metric);
    }

    protected Object getValueAt(int col, IRecord r, Metric metric) {
        // The cast happens before the metric is checked, so every record passed in must be an
        // IAggregateTimedRecord, even for columns that have no metric.
        IAggregateTimedRecord record = (IAggregateTimedRecord) r;
        Object value = null;

        if (null != metric) {
            switch (metric.type) {
                case COUNT:
                    value = new Long(record.getCount());
                    break;
                case EXCEPTION_COUNT:
                    value = new Long(record.getExceptionCount());
                    break;
                case TOTAL_CPU:
                    // CPU totals use integer division, so the result is truncated: 2500 becomes 2.
                    value = new Long(record.getTotalCpuTime() / 1000);
                    break;
                case EXCLUSIVE_TOTAL_CPU:
                    value = new Long(record.getExclusiveCpuTime() / 1000);
                    break;
                case AVERAGE:
                    // Averages divide by 1000.0 and keep the fraction: 2500 becomes 2.5.
                    value = new Double(record.getAverage() / 1000.0);
                    break;
                case AVERAGE_CPU:
                    value = new Double(record.getAverageCpuTime() / 1000.0);
                    break;
                case EXCLUSIVE_AVERAGE_CPU:
                    value = new Double(record.getAverageExclusiveCpuTime() / 1000.0);
                    break;
                default:
                    // Types not handled here are read by the superclass.
                    value = super.getValueAt(col, r, metric);
                    break;
            }

            return value;
        }

        return super.getValueAt(col, r, metric);
    }
}
