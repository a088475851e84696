/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): selection helpers for tables.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

public final class TableUtils {

    private TableUtils() {
    }

    /** The selected rows, as model rows. */
    public static int[] saveSelection(JTable table) {
        int[] rows = table.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            rows[i] = table.convertRowIndexToModel(rows[i]);
        }
        return rows;
    }

    /** Selects again the model rows saved by {@link #saveSelection(JTable)} that still exist. */
    public static void loadSelection(JTable table, int[] selection) {
        table.clearSelection();
        if (selection == null) {
            return;
        }
        for (int row : selection) {
            if (row >= 0 && row < table.getModel().getRowCount()) {
                int view = table.convertRowIndexToView(row);
                if (view >= 0) {
                    table.addRowSelectionInterval(view, view);
                }
            }
        }
    }

    /** The selected properties. */
    public static Row[] saveSelection(PropertyTable table) {
        List<Row> rows = new ArrayList<Row>();
        for (int row : table.getSelectedRows()) {
            Property p = table.getPropertyTableModel().getPropertyAt(row);
            if (p != null) {
                rows.add(p);
            }
        }
        return rows.toArray(new Row[rows.size()]);
    }

    /** Selects again the properties (matched by name and category) saved by {@link #saveSelection(PropertyTable)}. */
    public static void loadSelection(PropertyTable table, Row[] selection) {
        table.clearSelection();
        if (selection == null) {
            return;
        }
        PropertyTableModel model = table.getPropertyTableModel();
        for (Row saved : selection) {
            Property old = (Property) saved;
            for (int row = 0; row < model.getRowCount(); row++) {
                Property p = model.getPropertyAt(row);
                if (p != null && p.isCategoryRow() == old.isCategoryRow() && equal(p.getName(), old.getName())
                        && equal(p.getCategory(), old.getCategory())) {
                    table.addRowSelectionInterval(row, row);
                    break;
                }
            }
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
