/*
 * Table model over the owning pane's classList, with one row per class in classList order and the
 * sorter above it supplying the view order. Each cell is computed on request from the class's
 * history: its name, the latest dump's total size and object count, the change in count since the
 * previous dump, and the change in count since the first dump.
 */
package com.melsaro.diagnostics.client.feature.heapDump;

import com.melsaro.diagnostics.client.gui.swing.table.AbstractTableModel;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

class ClassListTableModel extends AbstractTableModel
{
    private static final String KEY_PREFIX = "profiler.class_list_table";

    /**
     * These column indices must match the order of columnNames built in the constructor and the
     * switch cases below. ClassListScrollPane also uses COUNT_COL for its initial sort.
     */
    final static int CLASS_NAME_COL = 0;
    final static int TOTAL_SIZE_COL = 1;
    final static int COUNT_COL = 2;
    private final static int LAST_COL = 3;
    private final static int BIRTH_COL = 4;

    private final String[] columnNames;
    /**
     * The pane whose classList supplies the rows. It is read on every call, so the row count
     * follows newHeapDump without any copying.
     */
    private ClassListScrollPane heapBreakdownPanel;

    public ClassListTableModel(ClassListScrollPane heapBreakdownPanel, IResourceManager resourceManager)
    {
        this.heapBreakdownPanel = heapBreakdownPanel;
        // The key ending in last_column labels LAST_COL and the one ending in first_column labels
        // BIRTH_COL.
        columnNames = new String[]{resourceManager.getString(KEY_PREFIX + ".class_column"),
                                          resourceManager.getString(KEY_PREFIX + ".bytes_column"),
                                          resourceManager.getString(KEY_PREFIX + ".count_column"),
                                          resourceManager.getString(KEY_PREFIX + ".last_column"),
                                          resourceManager.getString(KEY_PREFIX + ".first_column")};
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public int getRowCount()
    {
        return heapBreakdownPanel.classList.size();
    }

    public String getColumnName(int col)
    {
        return columnNames[col];
    }

    /**
     * row is a raw classList position, not a view row; the sorter does the translation.
     */
    public Object getValueAt(int row, int col)
    {
        HistoricalClassStats cs = heapBreakdownPanel.classList.get(row);
        switch (col)
        {
            case CLASS_NAME_COL:
                return cs.getName();
            case COUNT_COL:
                return new Long(cs.lastEntry.statistics.getObjectCount());
            case TOTAL_SIZE_COL:
                return new Long(cs.lastEntry.statistics.getTotalSize());
            // Object-count change between the two most recent entries, or 0 when there is no
            // earlier entry. Example: counts of 100 at the first dump, 150 at the previous one and
            // 180 now give 30 here and 80 in BIRTH_COL.
            case LAST_COL:
            {
                HistoricalClassStats.Entry e = cs.getSecondLastEntry();
                if (e != null)
                {
                    // The long difference is cast to int to match the Integer.class reported by
                    // getColumnClass.
                    return new Integer((int)(cs.lastEntry.statistics.getObjectCount() - e.statistics.getObjectCount()));
                }
                else
                {
                    return new Integer(0);
                }
            }
            case BIRTH_COL:
            {
                HistoricalClassStats.Entry e = cs.getFirstEntry();
                if (e != null)
                {
                    return new Integer((int)(cs.lastEntry.statistics.getObjectCount() - e.statistics.getObjectCount()));
                }
                else
                {
                    return new Integer(0);
                }
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * These classes choose the renderers: the Long columns get the pane's
     * NonZeroLongTableCellRenderer, and the Integer columns use the table default.
     */
    public Class getColumnClass(int col)
    {
        switch (col)
        {
            case CLASS_NAME_COL:
                return String.class;
            case COUNT_COL:
                return Long.class;
            case TOTAL_SIZE_COL:
                return Long.class;
            case LAST_COL:
                return Integer.class;
            case BIRTH_COL:
                return Integer.class;
            default:
                throw new IllegalArgumentException();
        }
    }
}
