/*
 * Supplies a highlighter that stores and paints nothing. Each add, change and remove call does no
 * work, addHighlight returns null as its tag, and getHighlights always returns the same empty
 * array.
 */
package com.melsaro.diagnostics.client.gui.swing;

import java.awt.Graphics;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Dummy highlighter implementation that neither stores nor paints any highlights.
 */
class DummyHighlighter_jdk14_bugfix extends DefaultHighlighter
{
    /**
     * The same zero-length array is returned on every call, so callers that loop over it do
     * nothing and no new array is built.
     */
    private Highlighter.Highlight[] emptyHighlights = new Highlighter.Highlight[0];
    public Highlighter.Highlight[] getHighlights()
    {
                        return emptyHighlights;
    }
    public void paint (Graphics g) { }
    public Object addHighlight (int p0, int p1, Highlighter.HighlightPainter p)
                                            throws BadLocationException
    {
                        return null;
                }
    public void removeHighlight (Object tag) { }
    public void removeAllHighlights() { }
    public void changeHighlight (Object tag, int p0, int p1)
                                                        throws BadLocationException { }

}
