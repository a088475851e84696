package com.melsaro.diagnostics.client.gui.jide.pane;

import com.jidesoft.plaf.office2003.Office2003Painter;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Replicates the gradient header used on Office 2003 task panes
 */
public class Office2003GradientJPanel extends JPanel {
	/**
	 * The Office 2003 painter used to paint the background gradient.
	 */
	private final Office2003Painter PAINTER = (Office2003Painter) Office2003Painter.getInstance();

    /**
     * @see JPanel#paintComponent(java.awt.Graphics)
     */
    protected void paintComponent(final Graphics g) {
        // Paints the gradient over the full bounds in place of the normal background fill, so the
        // panel background is never cleared first.
        PAINTER.paintCollapsiblePaneTitlePaneBackground(this, g,
        		new Rectangle(0, 0, getWidth(), getHeight()), 0, 0);
    }
}
