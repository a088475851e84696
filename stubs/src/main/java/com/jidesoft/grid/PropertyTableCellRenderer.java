/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): draws the cells of a property table; category rows are shaded and bold.
 */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PropertyTableCellRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Property property = (table instanceof PropertyTable)
                ? ((PropertyTable) table).getPropertyTableModel().getPropertyAt(row) : null;
        if (property != null && property.isCategoryRow()) {
            setFont(table.getFont().deriveFont(Font.BOLD));
            if (!isSelected) {
                setBackground(new Color(0xe8e8e8));
            }
        } else {
            setFont(table.getFont());
        }
        if (property != null && !property.isCategoryRow() && column == 1 && !property.isEditable()
                && table instanceof PropertyTable && ((PropertyTable) table).getDisabledForeground() != null
                && !isSelected) {
            setForeground(((PropertyTable) table).getDisabledForeground());
        }
        return this;
    }
}
