/*
 * Stand-in for the JIDE Grids type of the same name (commercial library, not served by any registry): a table
 * model that shows the rows of an underlying model through an index mapping (visible row -> model row) and
 * turns the underlying model's events into calls subclasses override.
 */
package com.jidesoft.grid;

import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class DefaultTableModelWrapper extends AbstractTableModel implements TableModelListener {

    protected TableModel _model;

    /**
     * The model row shown at each visible row.
     */
    protected int[] _indexes;

    private boolean _cacheEnabled = true;

    /**
     * Visible row of each model row (-1 when not shown), built on demand while the cache is enabled.
     */
    private int[] _visibleRows;

    public DefaultTableModelWrapper(TableModel model) {
        _model = model;
        reallocateIndexes();
        _model.addTableModelListener(this);
    }

    public TableModel getActualModel() {
        return _model;
    }

    /**
     * Maps every row of the underlying model to itself.
     */
    public void reallocateIndexes() {
        int[] indexes = new int[_model.getRowCount()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        setIndexes(indexes);
    }

    public void setIndexes(int[] indexes) {
        _indexes = indexes;
        fireIndexChanged();
    }

    /**
     * Must be called after _indexes was changed in place.
     */
    protected void fireIndexChanged() {
        _visibleRows = null;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        _cacheEnabled = cacheEnabled;
        _visibleRows = null;
    }

    /**
     * @param actualRow a row of the underlying model
     * @return the visible row showing it, or -1 when it is not shown
     */
    public int getRowAt(int actualRow) {
        if (_cacheEnabled) {
            if (_visibleRows == null) {
                int size = 0;
                for (int i = 0; i < _indexes.length; i++) {
                    size = Math.max(size, _indexes[i] + 1);
                }
                _visibleRows = new int[size];
                Arrays.fill(_visibleRows, -1);
                for (int i = 0; i < _indexes.length; i++) {
                    _visibleRows[_indexes[i]] = i;
                }
            }
            return (actualRow >= 0 && actualRow < _visibleRows.length) ? _visibleRows[actualRow] : -1;
        }
        for (int i = 0; i < _indexes.length; i++) {
            if (_indexes[i] == actualRow) {
                return i;
            }
        }
        return -1;
    }

    public int getRowCount() {
        return _indexes.length;
    }

    public int getColumnCount() {
        return _model.getColumnCount();
    }

    public String getColumnName(int column) {
        return _model.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return _model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return _model.isCellEditable(_indexes[row], column);
    }

    public Object getValueAt(int row, int column) {
        return _model.getValueAt(_indexes[row], column);
    }

    public void setValueAt(Object value, int row, int column) {
        _model.setValueAt(value, _indexes[row], column);
    }

    public void tableChanged(TableModelEvent e) {
        int first = e.getFirstRow();
        int last = e.getLastRow();
        if (first == TableModelEvent.HEADER_ROW) {
            tableStructureChanged();
        }
        else if (e.getType() == TableModelEvent.INSERT) {
            tableRowsInserted(first, last);
        }
        else if (e.getType() == TableModelEvent.DELETE) {
            tableRowsDeleted(first, last);
        }
        else if (first == 0 && last == Integer.MAX_VALUE) {
            tableDataChanged();
        }
        else if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
            tableRowsUpdated(first, last);
        }
        else {
            tableCellsUpdated(e.getColumn(), first, last);
        }
    }

    protected void tableDataChanged() {
        reallocateIndexes();
        fireTableDataChanged();
    }

    protected void tableStructureChanged() {
        reallocateIndexes();
        fireTableStructureChanged();
    }

    protected void tableRowsInserted(int firstRow, int lastRow) {
        reallocateIndexes();
        fireTableRowsInserted(firstRow, lastRow);
    }

    protected void tableRowsDeleted(int firstRow, int lastRow) {
        reallocateIndexes();
        fireTableRowsDeleted(firstRow, lastRow);
    }

    protected void tableRowsUpdated(int firstRow, int lastRow) {
        fireTableRowsUpdated(firstRow, lastRow);
    }

    protected void tableCellsUpdated(int column, int firstRow, int lastRow) {
        for (int row = firstRow; row <= lastRow; row++) {
            fireTableCellUpdated(row, column);
        }
    }
}
