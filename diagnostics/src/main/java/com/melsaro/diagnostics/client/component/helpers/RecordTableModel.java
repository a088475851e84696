package com.melsaro.diagnostics.client.component.helpers;

import com.melsaro.diagnostics.client.component.control.RecordColumnTableModel;
import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.table.AbstractTableModel;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;

/**
 * Sets up a TableModel to display a list of the specified column types.
 * Maintains a list of records and notifies all attached tables
 * when the model is changed.
 * <p/>
 * Derived classes must supply the list of columns and the metric type for each
 */
public abstract class RecordTableModel extends AbstractTableModel implements RecordColumnTableModel
{
    /**
     * Parallel arrays, one entry per column: the header and its metric, with null for the record
     * column.
     */
    private String[] COLUMNS;
    private Metric[] COLUMN_TYPES;
    /**
     * The list is copied, so later changes to the caller's collection do not reach the table.
     */
    private ArrayList<IRecord> events;

    public RecordTableModel() {
        this(new Object[0][0]);
    }

    /**
     * Constructor for subclasses; columns may be set, but no events
     *  are in cache at this point
     */
    public RecordTableModel(Object[][] columns) {
        this(columns, new ArrayList());
    }

    public RecordTableModel(Object[][] columns, Collection<IRecord> c) {
        events = new ArrayList<IRecord>(c);
        setColumns(columns);
    }

    /**
     * Each row must be {String, Metric}; a short row or a wrong type raises
     * IllegalArgumentException. Longer rows are accepted and the extra entries ignored.
     */
    public void setColumns(Object[][] columns) {
        COLUMNS = new String[columns.length];
        COLUMN_TYPES = new Metric[columns.length];
        int i = 0;
        try {
            for (; i < columns.length; i++) {
                COLUMNS[i] = (String)columns[i][0];
                COLUMN_TYPES[i] = (Metric)columns[i][1];
            }
        } catch (ArrayIndexOutOfBoundsException ae) {
            throw new IllegalArgumentException("Each column entry must be " +
                    "of length 2:  String and Metric");
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException("Each column entry must be " +
                    "of length 2:  String and Metric");
        }
    }

    public final int getColumnCount() {
        return COLUMNS.length;
    }

    public final String getColumnName(int col) {
        return COLUMNS[col];
    }

    public final int getRowCount() {
        return events.size();
    }

    /**
     * IRecord column index is 0 by default
     *
     * @return IRecord column index
     */
    public int getRecordColumnIndex() {
        return 0;
    }

    /**
     * Sets initial sort.  Column 1 (2nd) by default.
     *
     * @return Initial sort column index
     */
    public int getInitialSortColumnIndex() {
        return 1;
    }

    public final Class<?> getColumnClass(int col) {
        return getColumnClass(col, COLUMN_TYPES[col]);
    }

    /**
     * Gets metric for each column ("null" for IRecord column 0)
     */
    public final Metric getColumnMetricType(int col) {
        return COLUMN_TYPES[col];
    }

    /**
     * Changes only the metric; callers must fire a table change themselves for the display to
     * update.
     */
    public final void updateColumnMetric(int col, Metric metric) {
        COLUMN_TYPES[col] = metric;
    }

    /**
     * Uses getColumnType(col, metric) to determine renderer for each cell
     *
     * @param col IRecord column index, or column index into metric type array
     * @return ColumnType enum for column
     */
    public final TableRendering.ColumnType getColumnType(int col) {
        return getColumnType(col, COLUMN_TYPES[col]);
    }

    public final Object getValueAt(int row, int col) {
        return getValueAt(col, events.get(row), COLUMN_TYPES[col]);
    }

    public final IRecord getRecord(int row) {
        return events.get(row);
    }

    /**
     * Replaces matching records in place and appends the rest; a single update event spans the
     * lowest to highest replaced index, so unchanged rows in between are repainted too.
     */
    public final void addOrUpdate(Set<? extends IRecord> records) {
        int firstChangeIndex = Integer.MAX_VALUE;
        int lastChangeIndex = -1;
        ArrayList<IRecord> toBeAdded = new ArrayList<IRecord>();

        for (IRecord record : records) {
            boolean updated = false;
            // Scans every existing row for each incoming record, giving quadratic cost. Incoming
            // records that match each other are all appended, not merged.
            for (int i = 0; i < events.size(); i++) {
                IRecord oldRecord = events.get(i);
                if (recordsMatch(oldRecord, record)) {
                    events.set(i, record);
                    firstChangeIndex = Math.min(firstChangeIndex, i);
                    lastChangeIndex = Math.max(lastChangeIndex, i);
                    updated = true;
                    break;
                }
            }
            if (!updated) {
                toBeAdded.add(record);
            }
        }
        // Updates are fired before inserts so the updated indices still refer to the old rows.
        if (firstChangeIndex < Integer.MAX_VALUE) handleRowsUpdated(firstChangeIndex, lastChangeIndex);
        if (toBeAdded.size() > 0) addRecords(toBeAdded);
    }

    /**
     * Override for special processing in table update
     */
    protected void handleRowsUpdated(int firstIndex, int lastIndex) {
        fireTableRowsUpdated(firstIndex, lastIndex);
    }

    private void addRecords(List<IRecord> records) {
        // Inserted rows take indices from the old size to the new size minus one, e.g. 5 rows plus
        // 3 new gives 5 to 7.
        int startIndex = events.size();
        for (IRecord record : records) {
            events.add(record);
        }
        fireTableRowsInserted(startIndex, events.size() - 1);
    }

    /**
     * Removes by equals, not by aggregation key; records not present are ignored, and each removal
     * fires its own event with the index at that moment.
     */
    public final void removeRecords(List<? extends IRecord> records) {
        for (IRecord record : records) {
            int removedIndex = events.indexOf(record);
            if (removedIndex > -1) {
                events.remove(record);
                fireTableRowsDeleted(removedIndex, removedIndex);
            }
        }
    }

    /**
     * Simple default compare works for most subclasses;
     *  sets up the Aggregation key equality determination
     *
     * @param last      Last event installed
     * @param inProcess Just came in
     */
    protected boolean recordsMatch(IRecord last, IRecord inProcess) {
        // Two records are the same row when their aggregation keys are equal.
        return last.getData().getAggregationKey().equals(
                inProcess.getData().getAggregationKey());
    }

    public void dispose() {
    }

    /**
     * Return class for each column
     *
     * @param col    Column index
     * @param metric Metric type for column
     * @return IRecord class for the record column; other columns are unsupported
     */
    protected Class<?> getColumnClass(int col, Metric metric) {
        if (getRecordColumnIndex() == col) {
            return IRecord.class;
        } else {
            throw new IllegalArgumentException(
                    "Unsupported column: " + col);
        }
    }

    /**
     * Determines renderer for each column
     *
     * @param col    Column index
     * @param metric Metric type for column (may be null)
     * @return ColumnType enum
     */
    protected TableRendering.ColumnType getColumnType(int col, Metric metric) {
        if (getRecordColumnIndex() == col) {
            return TableRendering.ColumnType.IRECORD;
        } else if (null != metric) {
            return TableRendering.getColumnTypeForMetric(metric);
        } else {
            throw new IllegalArgumentException(
                    "Unsupported column [" + col + "], " +
                            "title: " + getColumnName(col));
        }
    }

    /**
     * Given a Metric (if not null) and an IRecord,
     * return a value
     *
     * @param col    Column index
     * @param o      IRecord instance
     * @param metric Metric required
     * @return Value for column
     */
    protected Object getValueAt(int col, IRecord o, Metric metric) {
        if (getRecordColumnIndex() == col) {
            return o;
        } else {
            throw new IllegalArgumentException(
                    "Unsupported column: " + col);
        }
    }

    /**
     * Replaces list and rebuilds table display.
     */
    protected final void setRecordList(Collection c) {
        // Fires a full table change, so attached tables rebuild their columns and rows.
        events = new ArrayList<IRecord>(c);
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Allow derived class to add a connection listener
     * @param dataSource The connection listener
     */
    protected void addListener(DataSource dataSource) {
        // By default, nothing needed

    }
}
