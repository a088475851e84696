package com.melsaro.diagnostics.client.gui.diagram.util;

import com.melsaro.diagnostics.client.gui.diagram.api.ISize;

import java.io.Serializable;

/**
 * A width and a height, as an {@link ISize}.
 */
public class Size implements ISize, Serializable {
    static final long serialVersionUID = -2731906402713154893L;

    private double width;
    private double height;

    public Size() {
        this( 0.0, 0.0 );
    }

    public Size( double aWidth, double aHeight ) {
        this.width = aWidth;
        this.height = aHeight;
    }

    public Size( ISize source ) {
        // A null source leaves both dimensions at their 0.0 defaults.
        if ( source != null ) {
            this.width = source.getWidth();
            this.height = source.getHeight();
        }
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setWidth( double aWidth ) {
        width = aWidth;
    }

    public void setHeight( double aHeight ) {
        height = aHeight;
    }

    public void setSize( double aWidth, double aHeight ) {
        this.width = aWidth;
        this.height = aHeight;
    }

    public String toString() {
        return new StringBuffer().append( "W:" ).append( this.width ).append( " H:" ).append( this.height ).toString();
    }
}
