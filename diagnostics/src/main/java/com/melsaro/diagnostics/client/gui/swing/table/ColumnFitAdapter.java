package com.melsaro.diagnostics.client.gui.swing.table;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * On a table header: a double click on the border right of a column fits that column to its
 * widest content (header included).
 */
public class ColumnFitAdapter extends MouseAdapter {
    private static final int BORDER_REACH = 3;
    private static final int PADDING = 6;

    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2 || !(e.getSource() instanceof JTableHeader)) {
            return;
        }
        JTableHeader header = (JTableHeader) e.getSource();
        JTable table = header.getTable();
        if (null == table) {
            return;
        }
        int column = header.columnAtPoint(new Point(e.getX() - BORDER_REACH, e.getY()));
        if (column < 0) {
            return;
        }
        java.awt.Rectangle r = header.getHeaderRect(column);
        if (Math.abs(r.x + r.width - e.getX()) > BORDER_REACH) {
            return;
        }
        fitColumn(table, column);
    }

    /** Sets the preferred width of a view column to its widest cell or header. */
    public static void fitColumn(JTable table, int column) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
        if (null == headerRenderer && null != table.getTableHeader()) {
            headerRenderer = table.getTableHeader().getDefaultRenderer();
        }
        int width = 0;
        if (null != headerRenderer) {
            Component c = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false,
                    false, -1, column);
            width = c.getPreferredSize().width;
        }
        for (int row = 0; row < table.getRowCount(); row++) {
            Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            width = Math.max(width, c.getPreferredSize().width);
        }
        tableColumn.setPreferredWidth(width + PADDING);
    }
}
