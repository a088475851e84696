/*
 * Paints the whole panel with a linear gradient that fades from a settable start color at one edge
 * to transparent, reaching transparent after a fraction "ratio" of the width or height. The
 * orientation picks the starting edge: NORTH is the top, SOUTH the bottom, EAST the right and WEST
 * the left. The GradientPaint is cached and rebuilt only when the panel size changes or
 * setGradientColor clears it. The constructor rejects any orientation validateOrientation refuses
 * and any ratio outside (0, 1].
 */
package com.melsaro.diagnostics.client.gui.swing;

import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Paints a JPanel with a straight gradient
 * of color in the specified orientation.
 */

public class StraightGradientJPanel extends JPanel
{
    /**
     * Size at which backgroundPaint was last built, compared on each paint to detect a resize.
     */
    private int last_width;
    private int last_height;

    private Color gradientStartColor = ColorsAndBorders.TRANSPARENT;
    private Paint backgroundPaint;
    private final int orientation;
    /**
     * Share of the extent the fade covers; for NORTH with height 300 and the default ratio, the
     * color is fully transparent at y = 200.
     */
    private final float ratio;
    /**
     * When true the gradient repeats past its end point; when false the area beyond it keeps the
     * end color, transparent.
     */
    private final boolean cyclic;

    public static final float DEFAULT_RATIO = 0.6666667f;

    public StraightGradientJPanel(int orientation)
    {
        this(orientation, DEFAULT_RATIO, false);
    }

    public StraightGradientJPanel(int orientation, float ratio, boolean cyclic)
    {
        super();
        if (!validateOrientation(orientation))
        {
            throw new IllegalArgumentException("Illegal orientation: " + orientation);
        }
        if ((ratio <= 0) || (ratio > 1))
        {
            throw new IllegalArgumentException("Illegal ratio: " + ratio);
        }
        this.ratio = ratio;
        this.orientation = orientation;
        this.cyclic = cyclic;
    }

    /**
     * validates the orientation argument and
     * returns false for an invalid number.
     *
     * @param orientation one of SwingConstants NORTH, EAST, SOUTH or WEST
     * @return is valid.
     */
    protected boolean validateOrientation(int orientation)
    {
        switch (orientation)
        {
            case SwingConstants.NORTH:
            case SwingConstants.EAST:
            case SwingConstants.SOUTH:
            case SwingConstants.WEST:
                return true;
            default:
                return false;
        }
    }


    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);


        // Regenerate gradient paint if width or height have changed.
        int width = getWidth();
        int height = getHeight();
        // A null paint means none was built yet or the color changed, so it is rebuilt even when
        // the size is unchanged.
        if (backgroundPaint == null || last_width != width || last_height != height)
        {
            switch (orientation)
            {
                case SwingConstants.NORTH:
                    backgroundPaint = new GradientPaint(width, 0, gradientStartColor, width, ratio * height, ColorsAndBorders.TRANSPARENT, cyclic);
                    break;
                case SwingConstants.EAST:
                    // Starts at the right edge and runs leftward; width 300 with ratio 0.5 reaches
                    // transparent at x = 150.
                    backgroundPaint = new GradientPaint(width, height, gradientStartColor, width - ratio * width, height, ColorsAndBorders.TRANSPARENT, cyclic);
                    break;
                case SwingConstants.SOUTH:
                    backgroundPaint = new GradientPaint(width, height, gradientStartColor, width, height - ratio * height, ColorsAndBorders.TRANSPARENT, cyclic);
                    break;
                case SwingConstants.WEST:
                    backgroundPaint = new GradientPaint(0, height, gradientStartColor, ratio * width, height, ColorsAndBorders.TRANSPARENT, cyclic);
                    break;
                default:
                    throw new IllegalStateException("Invalid orientation");
            }
            last_width = width;
            last_height = height;
        }

        Graphics2D g2d = (Graphics2D) g;
        // Drawn after super.paintComponent, so the gradient lies over the normal background.
        g2d.setPaint(backgroundPaint);
        g2d.fillRect(0, 0, width, height);
    }

    /**
     * Sets the color the gradient starts with; it fades to transparent.
     *
     * @param startColor The starting color to transparent.
     */
    public void setGradientColor(Color startColor)
    {
        this.gradientStartColor = startColor;
        // Only clears the cache; the new color shows on the next paint, which this method doesn't
        // request.
        backgroundPaint = null;
    }
}
