package com.melsaro.diagnostics.client.gui.diagram.util;

import com.melsaro.diagnostics.client.gui.diagram.api.IPaint;

import java.io.Serializable;

/** This is abstract superclass for all the paint objects.
 *
 * @see java.awt.Paint
 */
public abstract class Paint implements Serializable, Cloneable, IPaint {

    static final long serialVersionUID = -8037531673093043554L;

    //------------------------------------------------------------
    //----------------------------------------------- Attributes
    //------------------------------------------------------------

    protected transient java.awt.Paint paint;


    public abstract void setPaint( java.awt.Paint paint );

    public abstract java.awt.Paint getPaint();

    public abstract boolean sameClass( java.awt.Paint paint );

    public abstract Object clone();

    /** Wraps the awt paint into the Paint object.
     *
     * @param paint java.awt.* Paint object.
     * @return Paint, or null in case the paint object is not recognized
     */
    public static Paint wrapPaint( java.awt.Paint paint ) {
        Paint wrapper = null;

        if ( paint instanceof java.awt.Color ) {
            wrapper = new Color( (java.awt.Color)paint );
        } else if ( paint instanceof java.awt.GradientPaint ) {
            wrapper = new GradientPaint( (java.awt.GradientPaint)paint );
        } else if ( paint instanceof java.awt.TexturePaint ) {
            wrapper = new TexturePaint( (java.awt.TexturePaint)paint );
        }

        return wrapper;
    }
}
