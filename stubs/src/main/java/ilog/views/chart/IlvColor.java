/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): colour helpers.
 */
package ilog.views.chart;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

public final class IlvColor {

    private IlvColor() {
    }

    /**
     * A vertical gradient from a lighter tint of <code>color</code> (top) to <code>color</code> (bottom),
     * over <code>height</code> pixels (at least one).
     */
    public static Paint getGradient(int height, Color color) {
        return new ScalingGradient(Math.max(1, height), color);
    }

    /** <code>color</code> with its HSB brightness replaced by <code>brightness</code> (0..1). */
    public static Color setBrightness(Color color, float brightness) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        Color result = Color.getHSBColor(hsb[0], hsb[1], Math.max(0f, Math.min(1f, brightness)));
        return new Color(result.getRed(), result.getGreen(), result.getBlue(), color.getAlpha());
    }

    public static Color brighter(Color color, float factor) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        return setBrightness(color, hsb[2] * factor);
    }

    /** A gradient paint; drawing code stretches it over the filled area with {@link #over}. */
    public static final class ScalingGradient extends GradientPaint {
        private final Color color;

        ScalingGradient(int height, Color color) {
            super(0, 0, color.brighter().brighter(), 0, height, color);
            this.color = color;
        }

        /** The same gradient laid over the height of the given area. */
        public Paint over(java.awt.Rectangle area) {
            return new GradientPaint(0, area.y, color.brighter().brighter(), 0, area.y + area.height, color);
        }
    }
}
