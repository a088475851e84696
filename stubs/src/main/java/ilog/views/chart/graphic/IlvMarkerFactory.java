/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): the predefined markers.
 */
package ilog.views.chart.graphic;

import java.awt.Graphics;

import ilog.views.chart.IlvStyle;

public final class IlvMarkerFactory {

    private static final IlvMarker CIRCLE = new IlvMarker() {
        public void draw(Graphics g, int x, int y, int size, IlvStyle style) {
            style.fillOval(g, x - size, y - size, 2 * size, 2 * size);
            style.drawOval(g, x - size, y - size, 2 * size, 2 * size);
        }
    };

    private static final IlvMarker SQUARE = new IlvMarker() {
        public void draw(Graphics g, int x, int y, int size, IlvStyle style) {
            style.fillRect(g, x - size, y - size, 2 * size, 2 * size);
            style.drawRect(g, x - size, y - size, 2 * size, 2 * size);
        }
    };

    private IlvMarkerFactory() {
    }

    public static IlvMarker getCircleMarker() {
        return CIRCLE;
    }

    public static IlvMarker getSquareMarker() {
        return SQUARE;
    }
}
