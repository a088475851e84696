/*
 * Sets table column widths once, the first time a resize finds the scroll pane sized, the header
 * drawable and at least one row present. Every column after the first gets the larger of its
 * header text width and its row-0 cell's preferred width, plus padding; the first column then
 * takes whatever is left of the scroll pane's interior, if that is more than it has. After such a
 * run the listener removes itself from the table, so it must be registered on the table.
 */
package com.melsaro.diagnostics.client.gui.swing.table;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class FirstColumnBiggestTableComponentListener extends
        ComponentAdapter {
    private final JScrollPane scrollPane;
    private final JTable table;

    public FirstColumnBiggestTableComponentListener(JScrollPane scrollPane,
                                                    JTable table) {
        this.scrollPane = scrollPane;
        this.table = table;
    }

    public void componentResized(ComponentEvent e) {
        int combinedWidth = scrollPane.getWidth() - scrollPane.getInsets().left
                            - scrollPane.getInsets().right;
        Font font = table.getTableHeader().getFont();
        Graphics2D graphics =
                (Graphics2D) table.getTableHeader().getGraphics();
        // The header's Graphics is null until it can be drawn, and row 0 is measured below, so
        // each resize tries again until all three conditions hold.
        if (combinedWidth > 0 && null != graphics && table.getRowCount() > 0) {
            // Padding is the width of two X characters in the header font.
            int pad =
                    (int) font.getStringBounds("XX",
                                               graphics.getFontRenderContext()).getWidth();
            // The loop count comes from the model but indexes the column model, so both must have
            // the same number of columns; header values must be Strings for the cast below.
            int columnCount = table.getModel().getColumnCount();
            for (int col = 1; col < columnCount; col++) {
                TableColumn column = table.getColumnModel().getColumn(col);
                Rectangle2D stringBounds =
                        font.getStringBounds((String) column.getHeaderValue(),
                                             graphics.getFontRenderContext());
                int width = (int) (stringBounds.getWidth());

                TableCellRenderer renderer = table.getCellRenderer(0, col);
                Component comp =
                        renderer.getTableCellRendererComponent(table,
                                                               table.getValueAt(0,
                                                                                col),
                                                               false, false, 0,
                                                               col);
                width = Math.max(width + pad,
                                 comp.getPreferredSize().width + pad);
                column.setPreferredWidth(width);
                column.setWidth(width);
                combinedWidth -= width;
            }
            TableColumn firstCol = table.getColumnModel().getColumn(0);
            firstCol.setWidth(firstCol.getPreferredWidth());
            // Example: a 500-pixel interior with the other columns at 100 and 80 leaves 320, which
            // becomes the first column's preferred width if its width is below that.
            if (firstCol.getWidth() < combinedWidth) {
                firstCol.setPreferredWidth(combinedWidth);
            }
            // Now that we've done this just once, remove this listener
            table.removeComponentListener(this);
        }

    }


}
