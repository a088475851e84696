/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): a table header renderer showing an arrow on the columns a SortableTableModel sorts on.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class SortTableHeaderRenderer extends DefaultTableCellRenderer {

    public SortTableHeaderRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.LEFT);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        super.getTableCellRendererComponent(table, value, false, false, row, column);
        if (table != null && table.getTableHeader() != null) {
            setFont(table.getTableHeader().getFont());
            setForeground(table.getTableHeader().getForeground());
            setBackground(table.getTableHeader().getBackground());
        }
        setBorder(UIManager.getBorder("TableHeader.cellBorder") != null
                ? UIManager.getBorder("TableHeader.cellBorder") : BorderFactory.createEtchedBorder());
        setIcon(null);
        if (table != null) {
            SortableTableModel model = SortableTableModel.getSortableTableModel(table.getModel());
            int modelColumn = table.convertColumnIndexToModel(column);
            if (model != null && model.isColumnSorted(modelColumn)) {
                setIcon(UIManager.getIcon(model.isColumnAscending(modelColumn)
                        ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
            }
        }
        return this;
    }
}
