/*
 * Draws lines as a stack of passes: the full-width stroke in the darkest shade first, then
 * narrower, brighter passes up to a thin core in the style's own color, with an optional
 * translucent black shadow beneath the first pass. The shade array is rebuilt by
 * computeStrokeColors after construction and after each overridden stroke or paint setter; when it
 * is null, drawing and bounds fall back to IlvStyle.
 */
package com.melsaro.diagnostics.client.component.view.chart.renderer;

import ilog.views.chart.IlvColor;
import ilog.views.chart.IlvStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * Polyline style that draws the stroke in several passes of graded brightness to give the stroke some depth.
 * A pseudo-shadow is drawn in the drawPolyline and draw methods when enabled.
 *
 */
public class DiagnosticsPolylineStyle extends IlvStyle {
    /**
     * Shades run from darkest at index 0 to the stroke color at the last index; null when the
     * stroke is not a BasicStroke, has no color, or yields a single pass.
     */
    private Color[] strokeColors;
    private boolean drawingShadow;

    /**
     * @param lineWidth   Width of the stroke
     * @param strokeColor Color of the stroke
     * @param drawShadow  true to draw a shadow on the line
     */
    public DiagnosticsPolylineStyle(float lineWidth, Color strokeColor, boolean drawShadow) {
        super(lineWidth, strokeColor);
        drawingShadow = drawShadow;
        computeStrokeColors();
    }

    /**
     * @param stroke            A <b>BasicStroke</b> describing the stroke
     * @param colorIfNotDefined Color used if the stroke does not specify its color
     * @param drawShadow        true to draw a shadow on the line
     */
    public DiagnosticsPolylineStyle(Stroke stroke, Color colorIfNotDefined, boolean drawShadow) {
        super(stroke, colorIfNotDefined);
        drawingShadow = drawShadow;
        computeStrokeColors();
    }

    public IlvStyle setStrokePaint(Paint b) {
        // The superclass setter returns the style that carries the change, so the shades are
        // rebuilt on that result rather than on this.
        IlvStyle res = super.setStrokePaint(b);
        ((DiagnosticsPolylineStyle) res).computeStrokeColors();
        return res;
    }

    public IlvStyle setStroke(Stroke s, Paint drawColor) {
        IlvStyle res = super.setStroke(s, drawColor);
        ((DiagnosticsPolylineStyle) res).computeStrokeColors();
        return res;
    }

    public IlvStyle setStroke(Stroke s) {
        IlvStyle res = super.setStroke(s);
        ((DiagnosticsPolylineStyle) res).computeStrokeColors();
        return res;
    }

    void computeStrokeColors() {
        if (!(getStroke() instanceof BasicStroke)) {
            strokeColors = null;
            return;
        }
        float lineWidth = ((BasicStroke) getStroke()).getLineWidth();
        Color c = getStrokeColor();
        // Pass count is ceil(width / 2) + 1 capped at 5: width 1 or 2 gives 2, width 4 gives 3,
        // width 8 or more gives 5, and width 0 gives 1 and so no shading.
        int size = (int) Math.min(5, Math.ceil(lineWidth / 2) + 1);
        if ((c == null) || (size == 1)) {
            strokeColors = null;
            return;
        }
        strokeColors = new Color[size];
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        float b = hsb[2];
        float incr;
        // Bright colors darken by 0.4 in total and darker ones by 0.3, spread over the passes
        // below the top one and clamped at 0.
        if (b > 0.6f) {
            incr = 0.4f / (size - 1);
        }
        else {
            incr = 0.3f / (size - 1);
        }
        // Example: width 4 and brightness 0.8 give three shades with step 0.2: brightness 0.4,
        // then 0.6, then the original color.
        strokeColors[size - 1] = c;
        for (int i = size - 2; i >= 0; i--) {
            b = Math.max(0, b - incr);
            strokeColors[i] = IlvColor.setBrightness(c, b);
        }
    }

    /**
     * Get is shadow should be drawn
     *
     * @return true if shadow should be drawn
     */
    public final boolean isDrawingShadow() {
        return this.drawingShadow;
    }

    /**
     * Set whether the shadow should be drawn
     *
     * @param drawingShadow <code>true</code> to draw shadow
     */
    public IlvStyle setDrawingShadow(boolean drawingShadow) {
        // Returns this when the flag is unchanged; otherwise a copy carries the new flag and this
        // style is left as it is.
        if (drawingShadow == this.drawingShadow) {
            return this;
        }
        DiagnosticsPolylineStyle other = (DiagnosticsPolylineStyle) copy();
        other.drawingShadow = drawingShadow;
        return other;
    }

    public void drawPolyline(Graphics g, int x[], int y[], int nPoints) {
        if (strokeColors == null) {
            super.drawPolyline(g, x, y, nPoints);
            return;
        }
        Graphics2D g2d = (Graphics2D) g;
        Stroke strk;
        Stroke oldStroke = null;
        Paint oldPaint = g2d.getPaint();
        int limit = strokeColors.length;
        // The cast holds because strokeColors is non-null only for a BasicStroke.
        BasicStroke bs = (BasicStroke) getStroke();
        float lw = bs.getLineWidth();
        float normal = lw / limit;
        float[] dash = bs.getDashArray();

        for (int i = 0; i < limit; i++) {
            // Pass i is lw * (limit - i) / limit wide: for width 4 and three shades, 4, about 2.67
            // and about 1.33, each drawn over the wider, darker one.
            strk = new BasicStroke(normal * (limit - i), bs.getEndCap(), bs.getLineJoin(), bs.getMiterLimit(), dash, bs
                    .getDashPhase());
            g2d.setStroke(strk);
            // The shadow is drawn once, shifted half the line width right and down, only for lines
            // wider than 1; the translation is undone before the visible pass.
            if (i == 0 && isDrawingShadow() && lw > 1.0f) {
                double delta = lw / 2.0f;
                g2d.translate(delta, delta);
                g2d.setPaint(new Color(0, 0, 0, 70));
                g2d.drawPolyline(x, y, nPoints);
                g2d.translate(-delta, -delta);
            }
            g2d.setPaint(strokeColors[i]);
            g2d.drawPolyline(x, y, nPoints);
        }
        if (oldStroke != null) {
            g2d.setStroke(oldStroke);
        }
        g2d.setPaint(oldPaint);
    }

    /**
     * Same passes as drawPolyline, applied to an arbitrary shape.
     */
    public void draw(Graphics g, Shape s) {
        if (strokeColors == null) {
            super.draw(g, s);
            return;
        }
        Graphics2D g2d = (Graphics2D) g;
        Stroke strk;
        Stroke oldStroke = null;
        Paint oldPaint = g2d.getPaint();
        int limit = strokeColors.length;
        BasicStroke bs = (BasicStroke) getStroke();
        float lw = bs.getLineWidth();
        float normal = lw / limit;
        float[] dash = bs.getDashArray();

        for (int i = 0; i < limit; i++) {
            strk = new BasicStroke(normal * (limit - i), bs.getEndCap(), bs.getLineJoin(), bs.getMiterLimit(), dash, bs
                    .getDashPhase());
            g2d.setStroke(strk);
            if (i == 0 && isDrawingShadow() && lw > 1.0f) {
                double delta = lw / 2.0f;
                g2d.translate(delta, delta);
                g2d.setPaint(new Color(0, 0, 0, 70));
                g2d.draw(s);
                g2d.translate(-delta, -delta);
            }
            g2d.setPaint(strokeColors[i]);
            g2d.draw(s);
        }
        if (oldStroke != null) {
            g2d.setStroke(oldStroke);
        }
        g2d.setPaint(oldPaint);
    }

    public void expand(Rectangle2D r2d) {
        super.expand(r2d);
        // Widens and heightens the bounds by half the line width to cover the shadow's offset.
        if (strokeColors != null && isDrawingShadow()) {
            double delta = ((BasicStroke) getStroke()).getLineWidth() / 2.0f;
            r2d.setRect(r2d.getX(), r2d.getY(), r2d.getWidth() + delta, r2d.getHeight() + delta);
        }
    }
}
