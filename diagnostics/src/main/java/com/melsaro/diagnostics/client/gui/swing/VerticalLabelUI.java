package com.melsaro.diagnostics.client.gui.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * A label look that draws the label turned a quarter: reading upwards, or downwards when
 * <code>clockwise</code>.
 */
public class VerticalLabelUI extends BasicLabelUI {
    private final boolean clockwise;

    public VerticalLabelUI(boolean clockwise) {
        this.clockwise = clockwise;
    }

    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        return new Dimension(d.height, d.width);
    }

    public Dimension getMinimumSize(JComponent c) {
        Dimension d = super.getMinimumSize(c);
        return new Dimension(d.height, d.width);
    }

    public Dimension getMaximumSize(JComponent c) {
        Dimension d = super.getMaximumSize(c);
        return new Dimension(d.height, d.width);
    }

    public void paint(Graphics g, JComponent c) {
        JLabel label = (JLabel) c;
        String text = label.getText();
        Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
        if (null == icon && null == text) {
            return;
        }
        FontMetrics fm = g.getFontMetrics(label.getFont());
        Insets insets = c.getInsets();
        // Lay the label out as if it were horizontal, in a box of swapped width and height.
        Rectangle viewR = new Rectangle(insets.top, insets.right, c.getHeight() - insets.top - insets.bottom,
                c.getWidth() - insets.left - insets.right);
        Rectangle iconR = new Rectangle();
        Rectangle textR = new Rectangle();
        String clipped = layoutCL(label, fm, text, icon, viewR, iconR, textR);

        Graphics2D g2 = (Graphics2D) g.create();
        AffineTransform turn = new AffineTransform();
        if (clockwise) {
            turn.translate(c.getWidth(), 0);
            turn.rotate(Math.PI / 2);
        } else {
            turn.translate(0, c.getHeight());
            turn.rotate(-Math.PI / 2);
        }
        g2.transform(turn);
        if (null != icon) {
            icon.paintIcon(c, g2, iconR.x, iconR.y);
        }
        if (null != text) {
            int textX = textR.x;
            int textY = textR.y + fm.getAscent();
            if (label.isEnabled()) {
                paintEnabledText(label, g2, clipped, textX, textY);
            } else {
                paintDisabledText(label, g2, clipped, textX, textY);
            }
        }
        g2.dispose();
    }
}
