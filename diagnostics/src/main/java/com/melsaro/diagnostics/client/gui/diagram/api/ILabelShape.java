/*
 * Text shape whose font can be scaled to fit a labeled container or a given height;
 * SCALE_BY_FONT_SIZE is the only scale method constant defined here.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface ILabelShape extends IShape
{
    // Scale Method switches
    public static final int SCALE_BY_FONT_SIZE = 1;
    
    void setText(String aText);
    String getText();
    
    void updatePosition();
    
    // Text scaling routines
    void setScaleMethod(int aMethod);
    void scaleToFit(ILabeledShape aContainer);
    void scaleToFitHeight(int aHeight);
    void setFontSize(int sFontSize);
}
