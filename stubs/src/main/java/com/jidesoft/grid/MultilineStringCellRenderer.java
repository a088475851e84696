/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): shows a text of several lines on one line of a table cell; the whole text is the tool tip.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class MultilineStringCellRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        String text = value == null ? "" : value.toString();
        super.getTableCellRendererComponent(table, text.replace('\n', ' ').replace('\r', ' '), isSelected, hasFocus,
                row, column);
        setToolTipText(text.indexOf('\n') >= 0 ? "<html>" + text.replace("&", "&amp;").replace("<", "&lt;")
                .replace("\n", "<br>") + "</html>" : null);
        return this;
    }
}
