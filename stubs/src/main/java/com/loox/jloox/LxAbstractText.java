/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a text; its size follows its font and text.
 */
package com.loox.jloox;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public abstract class LxAbstractText extends LxComponent implements LxElement {

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private String text;
    private Font font = new Font("Dialog", Font.PLAIN, 12);

    protected LxAbstractText(String text) {
        this.text = text;
        setPaint(Color.black);
        setOpaque(false);
        fitText();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        fitText();
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
        fitText();
    }

    private void fitText() {
        String s = (text == null || text.length() == 0) ? " " : text;
        Rectangle2D r = font.getStringBounds(s, FRC);
        setSize(Math.ceil(r.getWidth()), Math.ceil(font.getLineMetrics(s, FRC).getHeight()));
    }

    public void paint(Graphics2D g) {
        if (text == null) {
            return;
        }
        Composite old = g.getComposite();
        g.setComposite(createComposite(g));
        g.setFont(font);
        g.setPaint(getPaint() != null ? getPaint() : Color.black);
        float ascent = font.getLineMetrics(text, FRC).getAscent();
        g.drawString(text, (float) getX(), (float) (getY() + ascent));
        g.setComposite(old);
    }
}
