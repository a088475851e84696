/*
 * Supplies the rows and cells of a thread table from a list of thread snapshots, one row per list
 * entry. Each cell reads the row's current ThreadInfo, finds the matching JavaThreadInfo in the
 * map by native thread id, and takes that thread's second-to-last history entry as the previous
 * sample. The parent panel's show-deltas switch decides whether timing and context-switch cells
 * show running totals or the change since that previous sample. Until setThreads is called the
 * table reports zero rows.
 */
package com.melsaro.diagnostics.client.feature.threads;

import com.melsaro.appcritic.io.ThreadInfo;
import com.melsaro.diagnostics.client.gui.swing.table.AbstractTableModel;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

class ThreadTableModel extends AbstractTableModel {
    public static final String KEY_PREFIX = "profiler.thread_tool_panel.table";

    /**
     * Localized header strings looked up once in the constructor and indexed by the *_COL
     * constants below.
     */
    private final String[] columnNames;
    /**
     * Row order of the table; replaced together with map by setThreads and read on every
     * getRowCount and getValueAt call.
     */
    List<JavaThreadInfo> threads;
    /**
     * Keyed by native thread id; getValueAt uses it to find a thread's history for delta values
     * and its display name.
     */
    HashMap<Integer, JavaThreadInfo> map;
    private final ThreadToolPanel parentPanel;
    private final ThreadHelper threadHelper;

    /**
     * Column indexes; getValueAt and getColumnClass switch on the same values, so a new column
     * needs a case in both and a matching COLUMN_COUNT.
     */
    static final int THREAD_NAME_COL = 0;
    static final int CREATE_TIME_COL = 1;
    static final int KERNEL_TIME_COL = 2;
    static final int USER_TIME_COL = 3;
    static final int WAIT_TIME_COL = 4;
    static final int CONTEXT_SWITCHES_COL = 5;
    static final int STATE_COL = 6;
    static final int WAIT_REASON_COL = 7;

    private static final int COLUMN_COUNT = 8;

    ThreadTableModel(IResourceManager resourceManager, ThreadToolPanel parentPanel, ThreadHelper threadHelper) {
        this.parentPanel = parentPanel;
        this.threadHelper = threadHelper;
        this.columnNames = new String[]{
            /* $18n-off$ */
            resourceManager.getString(KEY_PREFIX + ".thread_name"),
            resourceManager.getString(KEY_PREFIX + ".create_time"),
            resourceManager.getString(KEY_PREFIX + ".kernel_time"),
            resourceManager.getString(KEY_PREFIX + ".user_time"),
            resourceManager.getString(KEY_PREFIX + ".wait_time"),
            resourceManager.getString(KEY_PREFIX + ".context_switches"),
            resourceManager.getString(KEY_PREFIX + ".thread_state"),
            resourceManager.getString(KEY_PREFIX + ".wait_reason"),
            resourceManager.getString(KEY_PREFIX + ".dead_thread")
            /* $18n-on$ */
        };
    }

    /**
     * Stores both references as given; the list sets the rows, and the map must hold the same
     * threads keyed by native id for names and deltas to resolve.
     */
    void setThreads(List<JavaThreadInfo> threads, HashMap<Integer, JavaThreadInfo> map) {
        this.threads = threads;
        this.map = map;
    }

    public int getRowCount() {
        if (null == threads) {
            return 0;
        }
        return threads.size();
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * In delta mode returns current minus previous, e.g. kernel time 1500 now and 1200 before
     * gives 300.0; a dead thread gives -1.0 as a marker instead of a delta. Outside delta mode the
     * current value passes through unchanged.
     */
    private double getDoubleCellValue(double currentValue, double oldValue, boolean isDead) {
        if (parentPanel.getShowDeltas()) {
            if (!isDead) {
                return currentValue - oldValue;
            } else {
                return -1 * 1.0;
            }
        }
        return currentValue;
    }

    /**
     * Same rule as getDoubleCellValue for long counters: 40 switches now and 25 before shows 15 in
     * delta mode, and a dead thread shows -1.
     */
    private long getLongCellValue(long currentValue, long oldValue, boolean isDead) {
        if (parentPanel.getShowDeltas()) {
            if (!isDead) {
                return currentValue - oldValue;
            } else {
                return -1 * 1L;
            }
        }
        return currentValue;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        try {
            ThreadInfo info = threads.get(rowIndex).getCurrentThreadHistory().getThreadInfo();
            JavaThreadInfo thread = map.get(new Integer(info.getThreadNativeId()));
            ThreadInfo oldInfo = null;

            // A previous sample exists only when the thread has at least two history entries; with
            // fewer, oldInfo falls back to info below, so every delta reads zero.
            if (null != thread) {
                if (thread.getThreadHistory().size() >= 2) {
                    oldInfo = thread.getThreadHistory().get(thread.getThreadHistory().size() - 2)
                            .getThreadInfo();
                }
            }
            if (null == oldInfo) {
                oldInfo = info;
            }

            switch (columnIndex) {
                case THREAD_NAME_COL:
                    // A thread missing from the map is labeled by its native id in hex, e.g. id
                    // 255 shows as 0xff.
                    if (null == thread) {
                        return "0x" + Integer.toHexString(info.getThreadNativeId());
                    }
                    return thread.getDisplayName();
                case CREATE_TIME_COL:
                    return info.getCreateDate();
                case KERNEL_TIME_COL:
                    // Dead is only true when the map holds the thread, so unmapped threads never
                    // get the -1 marker.
                    return new Double(getDoubleCellValue(info.getKernelTimeMS(), oldInfo.getKernelTimeMS(),
                            null != thread && thread.isDead()));
                case USER_TIME_COL:
                    return new Double(getDoubleCellValue(info.getUserTimeMS(), oldInfo.getUserTimeMS(),
                            null != thread && thread.isDead()));
                case WAIT_TIME_COL:
                    return new Double(getDoubleCellValue(info.getWaitTimeMS(), oldInfo.getWaitTimeMS(),
                            null != thread && thread.isDead()));
                case CONTEXT_SWITCHES_COL:
                    return new Long(getLongCellValue(info.getContextSwitchCount(), oldInfo.getContextSwitchCount(),
                            null != thread && thread.isDead()));
                case STATE_COL:
                    return info.getStateString();
                case WAIT_REASON_COL:
                    return info.getWaitReasonString();
                default:
                    break;
            }
        } catch(ArrayIndexOutOfBoundsException aioobe) {
            throw new ArrayIndexOutOfBoundsException("Row: " + rowIndex + " Column: " + columnIndex);
        }
        // Reached only for a column index outside the eight cases above.
        throw new IllegalArgumentException("Row: " + rowIndex + " Column: " + columnIndex);
    }

    /**
     * Must match the object type getValueAt returns for each column, e.g. Double for the three
     * time columns and Long for context switches; any other index throws.
     */
    public Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case THREAD_NAME_COL:
                return String.class;
            case CREATE_TIME_COL:
                return Date.class;
            case KERNEL_TIME_COL:
                return Double.class;
            case USER_TIME_COL:
                return Double.class;
            case WAIT_TIME_COL:
                return Double.class;
            case CONTEXT_SWITCHES_COL:
                return Long.class;
            case STATE_COL:
                return String.class;
            case WAIT_REASON_COL:
                return String.class;
            default:
                throw new IllegalArgumentException("Column Index: " + columnIndex);
        }
    }
}
