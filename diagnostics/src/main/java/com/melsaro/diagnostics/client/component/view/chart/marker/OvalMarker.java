/*
 * Draws a marker as an ellipse centered on the point, outlined and then filled with the style, its
 * radii being the unit size scaled by the two factors.
 */
package com.melsaro.diagnostics.client.component.view.chart.marker;

import ilog.views.chart.IlvStyle;
import ilog.views.chart.graphic.IlvMarker;

import java.awt.Graphics;

/**
 * This class represents a Marker on chart for Average instance tree metric.
 *
 */

class OvalMarker implements IlvMarker {
    private float widthFactor;
    private float heightFactor;

    protected OvalMarker(float widthFactor, float heightFactor) {
        this.widthFactor = widthFactor;
        this.heightFactor = heightFactor;
    }

    public void draw(Graphics g, int x, int y, int unitSize, IlvStyle style) {
        // With unitSize 4 and both factors 1f, both radii are 4, giving an 8 by 8 box at (x - 4, y
        // - 4).
        final int xRadius = Math.round(unitSize * widthFactor);
        final int yRadius = Math.round(unitSize * heightFactor);
        style.drawOval(g, x - xRadius, y - yRadius, 2 * xRadius, 2 * yRadius);
        style.fillOval(g, x - xRadius, y - yRadius, 2 * xRadius, 2 * yRadius);
    }
}
