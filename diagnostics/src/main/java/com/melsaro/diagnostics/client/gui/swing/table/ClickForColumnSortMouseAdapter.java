/*
 * Sorts a table by the clicked column on a single click, translating the click position to a model
 * column before calling TableSorter.sortByColumn. For a JSortTable the table decides whether the
 * column is sortable and supplies the direction; for any other table the direction comes from the
 * shift key and the two descending flags.
 */
package com.melsaro.diagnostics.client.gui.swing.table;

import com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable.JSortTable;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

public class ClickForColumnSortMouseAdapter extends MouseAdapter {
    private final JTable table;
    private final TableSorter sorter;
    private final boolean firstColDefaultDescending;
    private final boolean defaultDescending;

    public ClickForColumnSortMouseAdapter(JTable table,
                                          TableSorter sorter,
                                          boolean firstColDefaultDescending,
                                          boolean defaultDescending) {
        this.table = table;
        this.sorter = sorter;
        this.firstColDefaultDescending = firstColDefaultDescending;
        this.defaultDescending = defaultDescending;
    }

    public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = table.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = table.convertColumnIndexToModel(viewColumn);
        // A click beyond the last column gives -1 from getColumnIndexAtX, which
        // convertColumnIndexToModel passes through, so it is ignored; double clicks are ignored as
        // well.
        if (e.getClickCount() == 1 && (column != -1)) {
            boolean sortOrder = true;
            if (table instanceof JSortTable) {
                JSortTable jsTable = (JSortTable) table;
                if (!jsTable.isModelColumnSortable(column)) {
                    return;
                }
                sortOrder = jsTable.isSortedColumnAscending();
            } else {
                // Ascending unless shift is pressed; the descending flags
                // reverse that for the first column or the other columns
                int shiftPressed = e.getModifiers() & InputEvent.SHIFT_MASK;
                sortOrder = (shiftPressed == 0);
                // Example: a plain click on column 0 with firstColDefaultDescending set gives
                // true, then false, so it sorts descending; holding shift reverses that to
                // ascending.
                if (column == 0) {
                    if (firstColDefaultDescending) {
                        sortOrder = !sortOrder;
                    }
                } else {
                    if (defaultDescending) {
                        sortOrder = !sortOrder;
                    }
                }
            }
            sorter.sortByColumn(column, sortOrder);
        }
    }

}
