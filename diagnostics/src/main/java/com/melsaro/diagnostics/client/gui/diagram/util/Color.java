/*
 * Holds a color as four int components (red, green, blue, alpha) next to the awt color cached in
 * the inherited transient paint field. Constructors and setColor fill the components. getPaint
 * builds and caches an awt color from them only when the cache is empty, as after the component
 * constructors or after deserialization, where only the components are carried.
 */
package com.melsaro.diagnostics.client.gui.diagram.util;

import com.melsaro.diagnostics.client.gui.diagram.api.IColor;

/** <p>This class is serializable color that implements the IColor
 * interface. You use this class as the wrapper for the java.awt.Color
 * immutable class. </p>
 *
 * @see java.awt.Color
 */
public class Color extends Paint implements IColor {

    static final long serialVersionUID = -904205092232521420L;


    /**
     * setColor fills these with values in the 0–255 range; the int constructors store their
     * arguments unchecked, so an out-of-range value fails only when getPaint builds the awt color.
     */
    protected int red;
    protected int green;
    protected int blue;
    protected int alpha;

    /**
     * Leaves all four components at 0, so alpha is 0 and getPaint would yield fully transparent
     * black.
     */
    public Color() {
        super();

    }

    public Color( java.awt.Color obj ) {
        this();
        setColor( obj );
    }

    public Color( int red, int green, int blue ) {
        super();
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = 255;
    }

    public Color( int red, int green, int blue, int alpha ) {
        super();
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /** Copy constructor */
    public Color( Color obj ) {
        super();
        // A null source leaves the object as the empty constructor does; otherwise the copy takes
        // the source's awt color, building it first if needed, and holds that same instance as its
        // own cache.
        if ( obj != null ) {
            setColor( obj.getColor() );
        }
    }


    public Object clone() {
        return new Color( this );
    }


    public boolean equals( Object obj ) {
        if ( obj instanceof Color ) {
            Color other = (Color)obj;
            // Only the four components are compared; the cached paint plays no part.
            return other.red == this.red && other.green == this.green && other.blue == this.blue && other.alpha == this.alpha;
        }
        return false;
    }


    public boolean sameClass( java.awt.Paint paint ) {
        if ( paint instanceof java.awt.Color ) {
            return true;
        }
        return false;
    }


    public void setPaint( java.awt.Paint color ) {
        // A paint that isn't a java.awt.Color fails this cast with ClassCastException; sameClass
        // reports beforehand whether the cast will pass.
        setColor( (java.awt.Color)color );
    }

    public void setColor( java.awt.Color color ) {
        // Skips the copy when the cached color already equals the new one, since java.awt.Color
        // equality compares the packed RGBA value.
        if ( this.paint != null )
            if ( paint.equals( color ) ) return;

        alpha = color.getAlpha();
        red = color.getRed();
        green = color.getGreen();
        blue = color.getBlue();

        this.paint = color;
    }


    /** Returns the cached awt color, creating it from the components if needed. */
    public java.awt.Paint getPaint() {
        // Built on first request, for example right after the four-int constructor, which sets no
        // cache.
        if ( this.paint == null ) {
            this.paint = new java.awt.Color( red, green, blue, alpha );
        }

        return this.paint;
    }


    public java.awt.Color getColor() {
        return (java.awt.Color)this.getPaint();
    }


    public String toString() {
        return new StringBuffer().append( "com.melsaro.diagnostics.diagram.util.Color: r[" ).append( red ).append( "] g[" ).append( green ).append( "] b[" ).append( blue ).append( "] a[" ).append( alpha ).append( "]" ).toString();
    }

}
