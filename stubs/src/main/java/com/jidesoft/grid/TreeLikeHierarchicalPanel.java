/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): an expandable panel that also draws a tree-like connector in its margin.
 */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class TreeLikeHierarchicalPanel extends ExpandablePanel {

    public TreeLikeHierarchicalPanel(Component content) {
        super(content);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.gray);
        int x = MARGIN / 2;
        g.drawLine(x, 0, x, getHeight() / 2);
        g.drawLine(x, getHeight() / 2, MARGIN - 2, getHeight() / 2);
    }
}
