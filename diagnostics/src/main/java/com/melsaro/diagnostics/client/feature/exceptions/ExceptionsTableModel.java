package com.melsaro.diagnostics.client.feature.exceptions;

import com.melsaro.diagnostics.client.gui.swing.table.AbstractTableModel;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

/**
 * Model that drives the Exceptions table.
 */
class ExceptionsTableModel extends AbstractTableModel {
    /** localization resource key prefix */
    private static final String KEY_PREFIX = "profiler.exceptions_table";

    /** the panel holding the current exception list */
    private ExceptionsScrollPane heapBreakdownPanel;

    /**
     * Constructor.
     *
     * @param heapBreakdownPanel the panel holding the current exception list
     * @param resourceManager resource manager for builing localized strings
     */
    public ExceptionsTableModel(ExceptionsScrollPane heapBreakdownPanel, IResourceManager resourceManager)
    {
        this.heapBreakdownPanel = heapBreakdownPanel;

        // Two columns, with indexes that must match the stack and count indexes used by the scroll
        // pane.
        columnNames = new String[2];
        columnNames[STACK__COLUMN] = resourceManager.getString(KEY_PREFIX + ".stack_column");
        columnNames[COUNT_COLUMN] = resourceManager.getString(KEY_PREFIX + ".count_column");

    }

    /**
     * Get the number of columns.
     */
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Rows are the entries in the panel's list of exceptions.
     */
    public int getRowCount() {
        return heapBreakdownPanel.exceptions.size();
    }

    /**
     * get column name
     */
    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * get class of column
     */
    public Class getColumnClass(int col) {
        switch (col) {
            case STACK__COLUMN:
                // The entry itself is the cell value so its renderer can show the preview and the
                // double-click handler can get the full trace.
                return ExceptionEntry.class;

            case COUNT_COLUMN:
                return Long.class;

            default:
                // Column indexes outside 0 and 1 throw rather than return null.
                throw new IllegalArgumentException();
        }
    }

    /**
     * get value of cell at index
     */
    public Object getValueAt(int row, int col) {
        // Rows index the unsorted list; sort order is applied by the sorter that wraps this model.
        ExceptionEntry ee = heapBreakdownPanel.exceptions.get(row);

        switch (col) {
            case STACK__COLUMN:
                return ee;

            case COUNT_COLUMN:
                return ee.count;

            default:
                throw new IllegalArgumentException();
        }
    }

    /** we don't have a tree table so we can ignore these */
    public Object getChild(Object parent, int index) { return null; }
    public int getChildCount(Object parent) { return 0; }
    public Object getValueAt(Object node, int column) { return null; }

    public int getEntryColumnIndex() {
        // Matches the stack column index, where the ExceptionEntry cell value lives.
        return 0;
    }

    /*
     * Instance variables...
     */

    /** column names */
    private final String[] columnNames;

    /** the concrete column indices, use in the code for readability. */
    private final static int STACK__COLUMN = 0, COUNT_COLUMN = 1;
}
