/*
 * Stand-in for the ILOG JViews Charts interface of the same name (commercial chart library, not served by any
 * registry): something a renderer draws at each of its data points.
 */
package ilog.views.chart.graphic;

import java.awt.Graphics2D;

import ilog.views.chart.IlvDisplayPoint;

public interface IlvDataAnnotation {

    /** Draws the annotation of the point <code>dp</code>. */
    void draw(Graphics2D g, IlvDisplayPoint dp);
}
