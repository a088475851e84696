/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): colour helpers.
 */
package ilog.views.chart;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;

public final class IlvColor {

    public static final Color indianRed = new Color(205, 92, 92);

    private IlvColor() {
    }

    /**
     * A vertical gradient from a lighter tint of <code>color</code> (top) to <code>color</code> (bottom),
     * over <code>height</code> pixels (at least one).
     */
    public static Paint getGradient(int height, Color color) {
        return new ScalingGradient(Math.max(1, height), new Color[] {color.brighter().brighter(), color});
    }

    /**
     * A vertical gradient through <code>colors</code> (top to bottom, evenly spaced) over <code>height</code>
     * pixels (at least one).
     */
    public static Paint getGradient(int height, Color[] colors) {
        return new ScalingGradient(Math.max(1, height), colors.clone());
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
        private final Color[] colors;

        ScalingGradient(int height, Color[] colors) {
            super(0, 0, colors[0], 0, height, colors[colors.length - 1]);
            this.colors = colors;
        }

        /** The same gradient laid over the height of the given area. */
        public Paint over(java.awt.Rectangle area) {
            if (colors.length == 2 || area.height <= 0) {
                return new GradientPaint(0, area.y, colors[0], 0, area.y + Math.max(1, area.height), colors[colors.length - 1]);
            }
            float[] fractions = new float[colors.length];
            for (int i = 0; i < colors.length; i++) {
                fractions[i] = (float) i / (colors.length - 1);
            }
            return new LinearGradientPaint(0, area.y, 0, area.y + area.height, fractions, colors);
        }
    }
}
