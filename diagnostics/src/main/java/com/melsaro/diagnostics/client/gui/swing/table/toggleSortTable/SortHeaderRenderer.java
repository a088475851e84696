package com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A header renderer that marks the sorted column of a {@link JSortTable} with an arrow for its
 * direction.
 */
public class SortHeaderRenderer extends DefaultTableCellRenderer {
    private final JTable table;

    public SortHeaderRenderer(JTable table) {
        this.table = table;
        setHorizontalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.LEFT);
    }

    public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        JTable t = (null != aTable) ? aTable : table;
        super.getTableCellRendererComponent(t, value, false, false, row, column);
        if (null != t.getTableHeader()) {
            setFont(t.getTableHeader().getFont());
            setForeground(t.getTableHeader().getForeground());
            setBackground(t.getTableHeader().getBackground());
        }
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        setIcon(null);
        if (t instanceof JSortTable && ((JSortTable) t).getSortedColumnIndex() == t.convertColumnIndexToModel(column)) {
            setIcon(UIManager.getIcon(((JSortTable) t).isSortedColumnAscending()
                    ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
        }
        return this;
    }
}
