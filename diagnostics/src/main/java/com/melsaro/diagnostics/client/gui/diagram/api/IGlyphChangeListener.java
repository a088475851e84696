/*
 * Listener notified when a glyph's name or its visibility changes; it receives the glyph as
 * sender.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface IGlyphChangeListener
{
    void glyphNameChanged(IGlyph aSender);
    void glyphVisibilityChanged(IGlyph aSender);
}
