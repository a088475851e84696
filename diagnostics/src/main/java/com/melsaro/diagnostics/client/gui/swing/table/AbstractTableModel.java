/*
 * Routes table-change notifications through SwingThreader instead of firing them directly on the
 * caller's thread. The superclass's other fire methods, fireTableCellUpdated included, build an
 * event and call fireTableChanged, so they also pass through this override.
 */
package com.melsaro.diagnostics.client.gui.swing.table;

import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;

import javax.swing.event.TableModelEvent;

public abstract class AbstractTableModel extends javax.swing.table.AbstractTableModel {
    public void fireTableChanged(final TableModelEvent tableModelEvent) {
        SwingRunnable firer = new SwingRunnable() {
            protected void doSwingWork() {
                internalFireTableChanged(tableModelEvent);
            }
        };
        SwingThreader.callInSwingThread(firer);
    }

    public void fireTableCellUpdated(final int row,
                                     final int column) {
        SwingRunnable firer = new SwingRunnable() {
            protected void doSwingWork() {
                internalFireTableCellUpdated(row, column);
            }
        };
        SwingThreader.callInSwingThread(firer);
    }

    /**
     * Lets the runnable reach the superclass method; calling fireTableChanged from inside it would
     * re-enter the override and submit itself again without end.
     */
    private void internalFireTableChanged(TableModelEvent tableModelEvent) {
        super.fireTableChanged(tableModelEvent);
    }

    private void internalFireTableCellUpdated(int row,
                                              int column) {
        super.fireTableCellUpdated(row, column);
    }
}
