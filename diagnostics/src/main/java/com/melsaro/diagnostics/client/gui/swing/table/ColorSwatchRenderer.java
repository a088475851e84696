package com.melsaro.diagnostics.client.gui.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link Color} cell as a small filled square of that colour; other values show nothing.
 */
public class ColorSwatchRenderer extends DefaultTableCellRenderer {
    private static final int SWATCH_SIZE = 10;

    public ColorSwatchRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        setIcon((value instanceof Color) ? new Swatch((Color) value) : null);
        return this;
    }

    private static class Swatch implements Icon {
        private final Color color;

        Swatch(Color color) {
            this.color = color;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillRect(x, y, SWATCH_SIZE, SWATCH_SIZE);
            g.setColor(Color.darkGray);
            g.drawRect(x, y, SWATCH_SIZE - 1, SWATCH_SIZE - 1);
        }

        public int getIconWidth() {
            return SWATCH_SIZE;
        }

        public int getIconHeight() {
            return SWATCH_SIZE;
        }
    }
}
