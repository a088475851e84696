/*
 * Basic named element that can be shown or hidden and can carry an untyped UI object.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface IGlyph
{
    void setName(String aName);
    String getName();

    void setVisible(boolean aValue);
    boolean isVisible();

    void setUiObject(Object aUIObject);
    Object getUiObject();
}
