/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): a view of a table model sorted on one or more columns. Values are compared with the
 * comparators of jide-oss's ObjectComparatorManager for the column class.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.TableModel;

import com.jidesoft.comparator.ObjectComparatorManager;

public class SortableTableModel extends DefaultTableModelWrapper {

    private List<SortItem> sortItems;
    private List<SortListener> sortListeners;

    public SortableTableModel(TableModel model) {
        super(model);
        sortItems = new ArrayList<SortItem>();
        sortListeners = new ArrayList<SortListener>();
    }

    /** The SortableTableModel in a chain of wrapping models, or null. */
    public static SortableTableModel getSortableTableModel(TableModel model) {
        TableModel m = model;
        while (m != null) {
            if (m instanceof SortableTableModel) {
                return (SortableTableModel) m;
            }
            m = (m instanceof DefaultTableModelWrapper) ? ((DefaultTableModelWrapper) m).getActualModel() : null;
        }
        return null;
    }

    /**
     * Sorts on <code>column</code>. With <code>reset</code> the column becomes the only sort key,
     * otherwise it is added after (or updated among) the present keys.
     */
    public void sortColumn(int column, boolean reset, boolean ascending) {
        if (reset) {
            sortItems.clear();
        }
        SortItem item = findItem(column);
        if (item == null) {
            item = new SortItem(column);
            sortItems.add(item);
        }
        item.setAscending(ascending);
        resortAndNotify();
    }

    /** Header click: a sorted column flips its order, another becomes the only key (ascending). */
    public void toggleSortOrder(int column) {
        SortItem item = findItem(column);
        sortColumn(column, true, item == null || !item.isAscending());
    }

    public void setSortingColumns(List sortingColumns) {
        sortItems.clear();
        if (sortingColumns != null) {
            for (Object o : sortingColumns) {
                sortItems.add((SortItem) o);
            }
        }
        resortAndNotify();
    }

    public List getSortingColumns() {
        return new ArrayList<SortItem>(sortItems);
    }

    public boolean isColumnSorted(int column) {
        return findItem(column) != null;
    }

    public boolean isColumnAscending(int column) {
        SortItem item = findItem(column);
        return item == null || item.isAscending();
    }

    /** Drops all sort keys: rows come back in the order of the actual model. */
    public void reset() {
        sortItems.clear();
        resortAndNotify();
    }

    public int getActualRowAt(int row) {
        return (row >= 0 && row < _indexes.length) ? _indexes[row] : -1;
    }

    public int getSortedRowAt(int actualRow) {
        return getRowAt(actualRow);
    }

    /** The style of a cell; the base model has none. */
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        return null;
    }

    public boolean isCellStyleOn() {
        return false;
    }

    public void addSortListener(SortListener listener) {
        if (listener != null && !sortListeners.contains(listener)) {
            sortListeners.add(listener);
        }
    }

    public void removeSortListener(SortListener listener) {
        sortListeners.remove(listener);
    }

    private SortItem findItem(int column) {
        for (SortItem item : sortItems) {
            if (item.getColumn() == column) {
                return item;
            }
        }
        return null;
    }

    public void reallocateIndexes() {
        super.reallocateIndexes();
        sort();
    }

    protected void tableRowsUpdated(int firstRow, int lastRow) {
        sort();
        fireTableDataChanged();
    }

    protected void tableCellsUpdated(int column, int firstRow, int lastRow) {
        sort();
        fireTableDataChanged();
    }

    private void resortAndNotify() {
        sort();
        fireTableDataChanged();
        SortEvent event = new SortEvent(this);
        for (SortListener listener : new ArrayList<SortListener>(sortListeners)) {
            listener.sortChanged(event);
        }
    }

    private void sort() {
        if (sortItems == null || _indexes == null) {
            return;
        }
        Integer[] rows = new Integer[_model.getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        if (!sortItems.isEmpty()) {
            final List<SortItem> keys = new ArrayList<SortItem>(sortItems);
            Arrays.sort(rows, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    for (SortItem key : keys) {
                        int c = compareValues(key.getColumn(), a, b);
                        if (c != 0) {
                            return key.isAscending() ? c : -c;
                        }
                    }
                    return a - b;
                }
            });
        }
        int[] indexes = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            indexes[i] = rows[i];
        }
        setIndexes(indexes);
    }

    /** Compares the values of two actual rows in a column; nulls sort first. */
    protected int compareValues(int column, int row1, int row2) {
        if (column < 0 || column >= _model.getColumnCount()) {
            return 0;
        }
        Object v1 = _model.getValueAt(row1, column);
        Object v2 = _model.getValueAt(row2, column);
        if (v1 == null || v2 == null) {
            return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
        }
        Comparator comparator = ObjectComparatorManager.getComparator(_model.getColumnClass(column));
        if (comparator == null || !v1.getClass().equals(v2.getClass()) && !(v1 instanceof Number && v2 instanceof Number)) {
            comparator = ObjectComparatorManager.getComparator(v1.getClass());
        }
        try {
            return comparator.compare(v1, v2);
        } catch (ClassCastException e) {
            return v1.toString().compareTo(v2.toString());
        }
    }

    /** One sort key: a column and its direction. */
    public static class SortItem {
        private final int column;
        private boolean ascending = true;

        public SortItem(int column) {
            this.column = column;
        }

        public SortItem(int column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }

        public int getColumn() {
            return column;
        }

        public boolean isAscending() {
            return ascending;
        }

        public void setAscending(boolean ascending) {
            this.ascending = ascending;
        }

        public String toString() {
            return column + (ascending ? " asc" : " desc");
        }
    }
}
