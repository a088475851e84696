/*
 * Stand-in for the ILOG JViews class of the same name (commercial library, not served by any registry):
 * a two-colour hatch pattern usable as a Paint.
 */
package ilog.views.util.java2d;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public class IlvPattern implements Paint {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int DIAGONAL_UP = 2;
    public static final int DIAGONAL_DOWN = 3;
    public static final int CROSS = 4;
    public static final int DOTS = 5;

    private final int type;
    private final Color foreground;
    private final Color background;
    private final TexturePaint texture;

    public IlvPattern(int type, Color foreground, Color background) {
        this.type = type;
        this.foreground = foreground;
        this.background = background;
        int size = 8;
        BufferedImage tile = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tile.createGraphics();
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, size, size);
        }
        g.setColor(foreground);
        switch (type) {
        case HORIZONTAL:
            g.drawLine(0, size / 2, size, size / 2);
            break;
        case VERTICAL:
            g.drawLine(size / 2, 0, size / 2, size);
            break;
        case DIAGONAL_UP:
            g.drawLine(0, size - 1, size - 1, 0);
            break;
        case CROSS:
            g.drawLine(0, size / 2, size, size / 2);
            g.drawLine(size / 2, 0, size / 2, size);
            break;
        case DOTS:
            g.fillRect(size / 2 - 1, size / 2 - 1, 2, 2);
            break;
        default:
            g.drawLine(0, 0, size - 1, size - 1);
            break;
        }
        g.dispose();
        texture = new TexturePaint(tile, new Rectangle(0, 0, size, size));
    }

    public int getType() {
        return type;
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getBackground() {
        return background;
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform xform, RenderingHints hints) {
        return texture.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency() {
        return texture.getTransparency();
    }
}
