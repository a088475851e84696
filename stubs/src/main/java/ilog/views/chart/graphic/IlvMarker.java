/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): the symbol drawn at a data point.
 */
package ilog.views.chart.graphic;

import java.awt.Graphics;

import ilog.views.chart.IlvStyle;

public interface IlvMarker {

    /** Draws the marker centred on (x, y) with half-size <code>size</code>. */
    void draw(Graphics g, int x, int y, int size, IlvStyle style);
}
