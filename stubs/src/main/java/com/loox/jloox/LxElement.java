/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a component drawn with a line and a fill (lines, links, rectangles, texts).
 */
package com.loox.jloox;

import java.awt.Color;
import java.awt.Paint;

import javax.swing.event.ChangeListener;

public interface LxElement {

    Color getLineColor();

    void setLineColor(Color color);

    Paint getPaint();

    void setPaint(Paint paint);

    float getTransparency();

    void setTransparency(float transparency);

    float getLineThickness();

    void setLineThickness(float thickness);

    float[] getLineDashes();

    void setLineDashes(float[] dashes);

    /** Listeners hear of every change of the look (colour, line, transparency). */
    void addVisualListener(ChangeListener listener);

    void removeVisualListener(ChangeListener listener);

    void addComponentListener(LxComponentListener listener);

    void removeComponentListener(LxComponentListener listener);
}
