package com.melsaro.diagnostics.client.gui.diagram.util;

import java.awt.geom.Point2D;

/** Wrapper around an java.awt.GradientPaint object.
 *
 * @see java.awt.GradientPaint
 */
public class GradientPaint extends Paint {

    //------------------------------------------------------------
    //----------------------------------------------- Attributes
    //------------------------------------------------------------

    private Color color1;
    private Color color2;
    private Position point1;
    private Position point2;
    private int transparency;
    private boolean cyclic;


    //------------------------------------------------------------
    //------------------------------------------------ Constructors
    //------------------------------------------------------------


    /** empty constructor */
    public GradientPaint() {
    }

    /** Constructs GradientPaint from java.awt.GradientPaint
     */
    public GradientPaint( java.awt.GradientPaint obj ) {
        this();
        setGradientPaint( obj );
    }

    /** Copy constructor */
    public GradientPaint( GradientPaint source ) {
        if ( source != null ) {
            // A null source leaves every field null, and a later getPaint would then fail on
            // point1.
            setGradientPaint( source.getGradientPaint() );
        }
    }

    public Object clone() {
        return new GradientPaint( this );
    }


    /** Returns true if paint is of GradientPaint class, false otherwise.
     */
    public boolean sameClass( java.awt.Paint paint ) {
        if ( paint instanceof java.awt.GradientPaint ) {
            return true;
        }
        return false;
    }


    /** Sets up paint object to be of java.awt.GradientPaint type.
     */
    public void setPaint( java.awt.Paint paint ) {
        setGradientPaint( (java.awt.GradientPaint)paint );
    }


    /** Sets up the GradientPaint with the data from the java.awt.GradientPaint.
     * Use this method to construct the object from the java.awt.GradientPaint
     */
    public void setGradientPaint( java.awt.GradientPaint paint ) {
        // An equal cached paint means the fields already describe it, so the copy is skipped.
        if ( this.paint != null )
            if ( this.paint.equals( paint ) ) return;

        this.color1 = new Color( paint.getColor1() );
        this.color2 = new Color( paint.getColor2() );
        Point2D p = paint.getPoint1();
        this.point1 = new Position( p.getX(), p.getY() );
        p = paint.getPoint2();
        this.point2 = new Position( p.getX(), p.getY() );
        // Transparency is stored but never passed back when getPaint rebuilds the awt paint.
        this.transparency = paint.getTransparency();
        this.cyclic = paint.isCyclic();

        // The cache is transient in Paint, so after deserialization getPaint rebuilds it from the
        // serializable fields above.
        this.paint = paint;
    }


    /** Returns current paint object.
     */
    public java.awt.Paint getPaint() {
        if ( this.paint == null ) {
            // Point2D doubles are narrowed to float because the awt constructor takes floats.
            // Precision beyond float is lost on a rebuild.
            this.paint = new java.awt.GradientPaint( (float)point1.getX(),
                    (float)point1.getY(),
                    color1.getColor(),
                    (float)point2.getX(),
                    (float)point2.getY(),
                    color2.getColor(),
                    cyclic );
        }

        return this.paint;
    }


    /** Convenience method. Returns the java.awt.GradientPaint object.
     * Same as getPaint.
     */
    public java.awt.GradientPaint getGradientPaint() {
        return (java.awt.GradientPaint)getPaint();
    }


    /**
     *
     * toString method: creates a String representation of the object
     * @return the String representation
     *
     */
    public String toString() {
        return new StringBuffer().append( "com.melsaro.diagnostics.client.gui.diagram.util.GradientPaint:" ).append( hashCode() ).toString();
    }
}
