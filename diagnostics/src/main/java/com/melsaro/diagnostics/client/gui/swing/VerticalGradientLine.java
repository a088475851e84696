package com.melsaro.diagnostics.client.gui.swing;

import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A component that is 3 pixels wide and paints a vertical line
 * to the bottom with a cyclic transparent -> line color -> transparent
 * gradient top to bottom.
 */
public class VerticalGradientLine extends JComponent
{
    public VerticalGradientLine()
    {
        setMaximumSize(new Dimension(3, Integer.MAX_VALUE));
        setMinimumSize(new Dimension(3, 0));
        // The preferred size is the 3x0 minimum, so a layout has to stretch the component
        // vertically.
        setPreferredSize(getMinimumSize());
    }


    /**
     * Passes (width + 1) / 2 and the height to drawSeperator.
     */
    protected void paintComponent(Graphics g)
    {
        // The computed midpoint is passed on, but drawSeperator ignores x and always draws at x =
        // 0.
        drawSeperator((Graphics2D) g, (getWidth() + 1) / 2, getHeight());
    }

    /**
     * Draws graphics for column seperators.<br>
     * These graphics set the "look&feel" for all column seperators.
     *
     * @param g2      graphics to use.
     * @param x       midx of the area; the line itself is drawn at x = 0
     * @param bottomy bottomy into which we will paint
     */
    public static void drawSeperator(Graphics2D g2, int x, int bottomy)
    {
        // The paint cycles at half the height: transparent at the top, the line color at the
        // middle, and transparent again at the bottom.
        g2.setPaint(
                new GradientPaint(0, 0, ColorsAndBorders.TRANSPARENT, 0, bottomy / 2, ColorsAndBorders.ENTERED_BORDER_COLOR, true));
        g2.drawLine(0, 0, 0, bottomy);
    }
}
