package com.melsaro.diagnostics.client.gui.swing.menu;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A JMenuItem specialized to render the menu item text in
 * <strong>bold</strong>, marking the default action of a menu.
 *
 */
public class DefaultActionMenuItem extends JMenuItem {
    public DefaultActionMenuItem(String text) {
        super(text);
        setFont(getFont().deriveFont(Font.BOLD));
    }

    public DefaultActionMenuItem(Action a) {
        super(a);
        setFont(getFont().deriveFont(Font.BOLD));
    }

    /**
     * Antialiasing applies only while the item paints; the old hint is restored afterwards so other
     * painting on this Graphics is unaffected.
     */
    protected void paintComponent(Graphics g) {
        Graphics2D graphics = (Graphics2D) g;
        // Get the old rendering hint
        Object oldHint = graphics.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The component font is made bold once in the constructors, because the superclass paints
        // text with the component's own font.
        super.paintComponent(graphics);
        // Restore the old rendering hint
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                  oldHint);
    }
}
