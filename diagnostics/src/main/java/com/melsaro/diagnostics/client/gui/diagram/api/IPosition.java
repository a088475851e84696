/*
 * Mutable 2D position with two pairs of x and y accessors, plain and Coordinate-suffixed, plus a
 * combined setter.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface IPosition
{
    // Position data
    double getX();
    double getY();
    double getXCoordinate();
    double getYCoordinate();

    void setX(double aValue);
    void setY(double aValue);
    void setXCoordinate(double aValue);
    void setYCoordinate(double aValue);

    void setPosition(double aX, double aY);
}
