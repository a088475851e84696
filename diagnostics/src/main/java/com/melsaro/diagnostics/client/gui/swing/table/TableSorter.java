package com.melsaro.diagnostics.client.gui.swing.table;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A {@link TableMap} that shows the rows of its model sorted on one or more columns. Rows keep their
 * order of the model where the sort columns hold equal values. The values compared can be taken
 * through a {@link SortableValueAccessor}, so a column may sort on something other than what it
 * shows.
 */
public class TableSorter extends TableMap {

    /** Gives the value a cell is sorted by. */
    public interface SortableValueAccessor {
        Object getSortableValueAt(int row, int column);
    }

    /** Reads the sort value straight from the model. */
    private final SortableValueAccessor modelAccessor = new SortableValueAccessor() {
        public Object getSortableValueAt(int row, int column) {
            return model.getValueAt(row, column);
        }
    };

    private SortableValueAccessor accessor;
    /** Model row shown at each view row. */
    private int[] indexes = new int[0];
    /** Sort columns, most significant first. */
    private int[] sortingColumns = new int[0];
    private boolean ascending = true;

    public TableSorter() {
        this.accessor = modelAccessor;
    }

    public TableSorter(TableModel model) {
        this();
        setModel(model);
    }

    public TableSorter(TableModel model, SortableValueAccessor accessor) {
        this.accessor = (null == accessor) ? modelAccessor : accessor;
        setModel(model);
    }

    public void setModel(TableModel model) {
        this.model = model;
        reallocateIndexes();
        super.setModel(model);
    }

    /** Sorts on <code>column</code> only, ascending or descending. */
    public void sortByColumn(int column, boolean ascending) {
        this.ascending = ascending;
        sortingColumns = new int[] {column};
        sort(this);
        fireTableChanged(new TableModelEvent(this));
    }

    public void sortByColumn(int column) {
        sortByColumn(column, true);
    }

    /** The column sorted on, or -1 when there is none. */
    public int getSortedColumn() {
        return sortingColumns.length == 0 ? -1 : sortingColumns[0];
    }

    public boolean isAscending() {
        return ascending;
    }

    /** Sorts the rows again, for example after the model changed. */
    public void sort(Object sender) {
        checkModel();
        Integer[] rows = new Integer[indexes.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        if (sortingColumns.length > 0) {
            // Arrays.sort on objects is stable, so equal rows keep the model's order.
            Arrays.sort(rows, new Comparator<Integer>() {
                public int compare(Integer row1, Integer row2) {
                    return compareRows(row1, row2);
                }
            });
        }
        for (int i = 0; i < rows.length; i++) {
            indexes[i] = rows[i];
        }
    }

    /** The model row shown at view row <code>row</code>. */
    public int getSelectedRawRowIndex(int row) {
        checkModel();
        return indexes[row];
    }

    /** Compares two model rows on the sort columns, in the sort direction. */
    protected int compareRows(int row1, int row2) {
        for (int column : sortingColumns) {
            int result = compareRowsByColumn(row1, row2, column);
            if (result != 0) {
                return ascending ? result : -result;
            }
        }
        return 0;
    }

    /**
     * Compares the sort values of two model rows in one column. Nulls come first; numbers, dates,
     * booleans (false first) and other comparable values of one class compare by value, anything
     * else by its text.
     */
    protected int compareRowsByColumn(int row1, int row2, int column) {
        Object o1 = accessor.getSortableValueAt(row1, column);
        Object o2 = accessor.getSortableValueAt(row2, column);
        if (o1 == null || o2 == null) {
            return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
        }
        if (o1 instanceof Number && o2 instanceof Number) {
            return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
        }
        if (o1 instanceof Date && o2 instanceof Date) {
            return ((Date) o1).compareTo((Date) o2);
        }
        if (o1 instanceof Boolean && o2 instanceof Boolean) {
            return Boolean.compare((Boolean) o1, (Boolean) o2);
        }
        if (o1 instanceof Comparable && o1.getClass().equals(o2.getClass())) {
            return ((Comparable) o1).compareTo(o2);
        }
        return o1.toString().compareTo(o2.toString());
    }

    /** Back to the model's order for all rows of the model. */
    public void reallocateIndexes() {
        int rowCount = (null == model) ? 0 : model.getRowCount();
        indexes = new int[rowCount];
        for (int row = 0; row < rowCount; row++) {
            indexes[row] = row;
        }
    }

    /**
     * Any change of the model may change the rows, so the order is rebuilt and sorted again; the
     * listeners are told that all data changed, as the model's row numbers no longer hold here.
     */
    public void tableChanged(TableModelEvent e) {
        reallocateIndexes();
        sort(this);
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            super.tableChanged(e);
        } else {
            fireTableDataChanged();
        }
    }

    private void checkModel() {
        if (indexes.length != ((null == model) ? 0 : model.getRowCount())) {
            reallocateIndexes();
        }
    }

    public int getRowCount() {
        checkModel();
        return indexes.length;
    }

    public Object getValueAt(int row, int column) {
        checkModel();
        return model.getValueAt(indexes[row], column);
    }

    public void setValueAt(Object value, int row, int column) {
        checkModel();
        model.setValueAt(value, indexes[row], column);
    }

    public boolean isCellEditable(int row, int column) {
        checkModel();
        return model.isCellEditable(indexes[row], column);
    }
}
