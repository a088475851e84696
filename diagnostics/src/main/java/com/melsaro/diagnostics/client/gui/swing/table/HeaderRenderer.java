package com.melsaro.diagnostics.client.gui.swing.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A header renderer with the look of the table header of the given table, its text centred and
 * allowed to wrap (HTML line breaks).
 */
public class HeaderRenderer extends DefaultTableCellRenderer {
    private final JTable table;

    public HeaderRenderer(JTable table) {
        this.table = table;
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.BOTTOM);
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
        setToolTipText(null == value ? null : value.toString());
        return this;
    }
}
