/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): colours and font applied to a cell when it is drawn.
 */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Font;

public class CellStyle {

    private Color background;
    private Color foreground;
    private Font font;

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
