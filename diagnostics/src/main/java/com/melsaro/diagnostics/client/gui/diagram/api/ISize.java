/*
 * Mutable width and height pair, settable separately or together.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface ISize
{
    double getWidth();

    double getHeight();

    void setWidth(double aWidth);

    void setHeight(double aHeight);

    void setSize(double aWidth, double aHeight);
}
