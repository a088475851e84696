package com.melsaro.diagnostics.client.gui.swing;

import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A component that acts like a horizontal line by rendering itself as a line that fades itself in & out.
 * The component has exactly 3px in height and is visually centered on the vertical.
 */
public class HorizontalGradientLine extends JComponent
{
    public HorizontalGradientLine()
    {
        // Stretches horizontally without limit but is fixed at 3 pixels tall.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 3));
        setMinimumSize(new Dimension(0, 3));
        setPreferredSize(getMinimumSize());
    }

    /**
     * Draw using a gradient paint
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        // For a height of 3, y is 2.
        drawSeperator((Graphics2D)g, getWidth(), (getHeight()+1)/2);
    }

    /**
     * Draws a horizontal gradient line at the specified y location.
     */
    public static void drawSeperator(Graphics2D g2, int width, int y)
    {
        // The cyclic paint is transparent at x=0, fully the border color at width/2, and fades
        // back to transparent at width, so the line fades in and then out.
        g2.setPaint(new GradientPaint(0,0, ColorsAndBorders.TRANSPARENT, width/2,0, ColorsAndBorders.ENTERED_BORDER_COLOR, true));
        g2.drawLine(0, y, width, y);
    }
}
