package com.melsaro.diagnostics.client.gui.swing.table;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a Boolean cell that cannot be edited as a check mark (true) or nothing (false).
 */
public class CheckRenderer extends DefaultTableCellRenderer {
    private static final String CHECK_MARK = "\u2713";

    public CheckRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        label.setText(Boolean.TRUE.equals(value) ? CHECK_MARK : "");
        return label;
    }
}
