/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): draws a text label in a box.
 */
package ilog.views.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.Border;

public class IlvLabelRenderer {

    private Color color = Color.black;
    private Color background;
    private boolean opaque;
    private Border border;
    private Font font;

    public IlvLabelRenderer() {
    }

    /** A renderer drawing in <code>color</code> on <code>background</code> (a null background: none). */
    public IlvLabelRenderer(Color background, Color color) {
        this.background = background;
        this.color = color;
        this.opaque = background != null;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /** The box of <code>text</code> when centred on (x, y). */
    public Rectangle getBounds(Graphics2D g, int x, int y, String text) {
        FontMetrics fm = g.getFontMetrics(font != null ? font : g.getFont());
        Insets in = (border != null) ? border.getBorderInsets(null) : new Insets(0, 0, 0, 0);
        int w = fm.stringWidth(text) + in.left + in.right;
        int h = fm.getHeight() + in.top + in.bottom;
        return new Rectangle(x - w / 2, y - h / 2, w, h);
    }

    /** Draws <code>text</code> centred on (x, y). */
    public void paintLabel(Graphics2D g, int x, int y, String text) {
        if (text == null) {
            return;
        }
        Font oldFont = g.getFont();
        if (font != null) {
            g.setFont(font);
        }
        Rectangle box = getBounds(g, x, y, text);
        if (opaque && background != null) {
            g.setColor(background);
            g.fillRect(box.x, box.y, box.width, box.height);
        }
        if (border != null) {
            border.paintBorder(null, g, box.x, box.y, box.width, box.height);
        }
        Insets in = (border != null) ? border.getBorderInsets(null) : new Insets(0, 0, 0, 0);
        g.setColor(color);
        g.drawString(text, box.x + in.left, box.y + in.top + g.getFontMetrics().getAscent());
        g.setFont(oldFont);
    }
}
