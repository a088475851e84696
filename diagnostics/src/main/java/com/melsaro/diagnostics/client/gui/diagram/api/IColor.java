package com.melsaro.diagnostics.client.gui.diagram.api;

import java.awt.Color;
import java.awt.Paint;

/**
 * Color implements the IPaint interface using a java.awt.Color.
 */
public interface IColor
    extends IPaint
{
    /**
     * Narrows IPaint to a solid java.awt.Color. getColor and setColor are the typed view of
     * getPaint and setPaint.
     */
    boolean sameClass(Paint aPaint);

    void setPaint(Paint aPaint);

    void setColor(Color aColor);

    Paint getPaint();

    Color getColor();
}
