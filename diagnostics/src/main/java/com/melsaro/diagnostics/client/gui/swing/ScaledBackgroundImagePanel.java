package com.melsaro.diagnostics.client.gui.swing;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel which shows a background image scaled to at least fit (vertical or horizontal), and another area will be cropped.
 */
public class ScaledBackgroundImagePanel extends JPanel
{

    private final ImageIcon backgroundImage;

    public ScaledBackgroundImagePanel(ImageIcon image)
    {
        super();
        this.backgroundImage = image;
        setLayout(new FormLayout("min:grow, pref, min:grow", "min:grow, pref, min:grow"));
        // With the panel not opaque, super.paintComponent does not fill the background, so the
        // image drawn first stays visible.
        setOpaque(false);
    }


    public void paintComponent(Graphics g)
    {
        if (backgroundImage != null)
        {
            paintScaledBackground(backgroundImage, this, (Graphics2D) g);
        }
        // The image is painted before super so that children and the rest of the panel draw on top
        // of it.
        super.paintComponent(g);
    }


    /**
     * Paint the backgroundImage scaled up (keeping its aspect ratio) so that it covers
     * the component; the part that doesn't fit is cropped.
     * If the image is already large enough, it is not scaled but aligned to the right edge.
     * @param backgroundImage Background image to paint.
     * @param component       Component whose size is covered and which observes the image.
     * @param g2d             Graphics2D context into which the image is to be painted
     */
    public static void paintScaledBackground(ImageIcon backgroundImage, Component component, Graphics2D g2d)
    {
        Image image = backgroundImage.getImage();
        int iw = backgroundImage.getIconWidth();
        int ih = backgroundImage.getIconHeight();
        int w = component.getWidth();
        int h = component.getHeight();
        AffineTransform at = new AffineTransform();
        // The larger of the two ratios makes the image cover both dimensions. For example, a
        // 200x100 image on a 400x300 panel gives max(2, 3) = 3, so the result is 600x300 and the
        // width is cropped.
        double scale = Math.max((double) w / (double) iw, (double) h / (double) ih);

        // Small images are only scaled up, never scaled down.
        if (scale > 1)
        {
            at.scale(scale, scale);
        }
        else
        {
            // For example, a 500-wide image on a 300-wide panel shifts by -200, so its right edge
            // lines up with the panel's right edge.
            at.translate(w - iw, 0);
        }

        g2d.drawImage(image, at, component);
    }
}
