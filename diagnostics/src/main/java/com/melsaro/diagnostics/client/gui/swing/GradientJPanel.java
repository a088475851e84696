/*
 * Paints an opaque panel with a linear gradient that runs from the start color toward the end
 * color in the lower-right corner. The GradientPaint is cached along with the size it was built
 * for. paintComponent rebuilds it only when the panel's width or height changes.
 */
package com.melsaro.diagnostics.client.gui.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;

import javax.swing.JPanel;

public class GradientJPanel extends JPanel
{
    private static final boolean USE_PRETTY_BUT_SLOW_RADIAL_PAINT = false;

    private Paint bottomRightBackgroundPaint;
    @SuppressWarnings("unused")
    private Paint bottomBackgroundPaint;
    /**
     * Width and height that the cached paint was built for; paintComponent compares them with the
     * current size to decide whether to rebuild.
     */
    private int last_width;
    private int last_height;
    
    private Color gradientStartColor;
    private Color gradientEndColor;


    public GradientJPanel()
    {
        setBackground(Color.WHITE);
        setOpaque(true);

        setGradientStartColor(Color.WHITE.getRed(), Color.WHITE.getGreen(), Color.WHITE.getBlue(), Color.WHITE.getAlpha());
        setGradientEndColor(216, 215, 211, 255);
    }    



    public GradientJPanel(LayoutManager layout)
    {
        this();
        setLayout(layout);
    }    

    public void setGradientStartColor(int red, int green, int blue, int alpha)
    {
        gradientStartColor = new Color(red, green, blue, alpha);
    }

    public void setGradientEndColor(int red, int green, int blue, int alpha)
    {
        gradientEndColor = new Color(red, green, blue, alpha);
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        int width = getWidth();
        int height = getHeight();

        int horizGradStart = 2*height/3;    // start nice n white about 2/3 of the way down
        // For a 400x300 panel this gives 300. With height>>2 = 75, the gradient runs from the end
        // color at (400,300) to the start color at (300,75).
        int vertGradStart = (3*width)>>2;  // start nice n white horizontally extremely fast

        // the paint is cached and only rebuilt when the size changes
        if ( bottomRightBackgroundPaint==null || (last_width!=width ||last_height!=height) )
        {
            // Because cyclic is false, everything past the (vertGradStart, height/4) point stays
            // the plain start color.
            bottomRightBackgroundPaint = new GradientPaint(width, height, gradientEndColor,
                    vertGradStart, (height>>2), gradientStartColor, false);

            last_width = width;
            last_height = height;
        }

        Graphics2D g2d = (Graphics2D)g;
        g2d.setPaint( bottomRightBackgroundPaint );
        // Fills the whole bounds over the background drawn by super.paintComponent, so the
        // gradient covers it completely.
        g2d.fillRect(0, 0, width, height);
    }
}
