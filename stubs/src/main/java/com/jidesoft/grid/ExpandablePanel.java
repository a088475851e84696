/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): a panel with a margin along its left side, as used around child components of a hierarchical
 * table.
 */
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ExpandablePanel extends JPanel {

    protected static final int MARGIN = 16;

    private Color marginBackground = new Color(0xf0f0f0);
    private boolean paintMarginBackground = true;

    public ExpandablePanel() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(0, MARGIN, 0, 0));
    }

    public ExpandablePanel(Component content) {
        this();
        add(content, BorderLayout.CENTER);
    }

    public Color getMarginBackground() {
        return marginBackground;
    }

    public void setMarginBackground(Color color) {
        this.marginBackground = color;
        repaint();
    }

    public boolean isPaintMarginBackground() {
        return paintMarginBackground;
    }

    public void setPaintMarginBackground(boolean paint) {
        this.paintMarginBackground = paint;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (paintMarginBackground && marginBackground != null) {
            g.setColor(marginBackground);
            g.fillRect(0, 0, MARGIN, getHeight());
        }
    }
}
