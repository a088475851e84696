/*
 * Straight line shape defined by two endpoints, each settable from an IPosition or from raw x and
 * y doubles.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface ILineShape extends IShape
{
    IPosition getPoint1();
    void setPoint1(IPosition aPosition);
    void setPoint1(double aX, double aY);
    
    IPosition getPoint2();
    void setPoint2(IPosition aPosition);
    void setPoint2(double aX, double aY);
}
