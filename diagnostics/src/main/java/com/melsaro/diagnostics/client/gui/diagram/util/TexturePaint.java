/*
 * Stores a texture paint as its anchor rectangle and image, with the awt texture paint cached in
 * the inherited transient field and rebuilt by getPaint from those two when empty. Because the
 * image is transient and neither custom serialization method calls the default mechanism,
 * writeObject and readObject carry the whole state in their own layout: the rectangle's class
 * name, its x, y, width and height as doubles, then the image as PNG. The two methods must keep
 * that exact order in step.
 */
package com.melsaro.diagnostics.client.gui.diagram.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ReflectionHelper;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;

/** Wrapper around an java.awt.TexturePaint object.
 *
 * @see java.awt.TexturePaint
 */
public class TexturePaint extends Paint {

    static final long serialVersionUID = -8547323027836212713L;

    //------------------------------------------------------------
    //----------------------------------------------- Attributes
    //------------------------------------------------------------

    private Rectangle2D rect;
    /**
     * Not written by default serialization; writeObject encodes it as PNG and readObject decodes
     * it back.
     */
    private transient BufferedImage image;

    //------------------------------------------------------------
    //------------------------------------------------ Constructors
    //------------------------------------------------------------


    public TexturePaint() {
    }


    public TexturePaint( java.awt.TexturePaint obj ) {
        this();
        setTexturePaint( obj );
    }


    /**
     * Package-private; copies through the source's awt paint, so the source builds its cache first
     * if it has none.
     */
    TexturePaint( TexturePaint source ) {
        if ( source != null ) {
            // A null source leaves rect and image null.
            setTexturePaint( source.getTexturePaint() );
        }
    }

    public Object clone() {
        return new TexturePaint( this );
    }


    /**
     * Used to tell whether setPaint's cast will succeed for a given paint.
     */
    public boolean sameClass( java.awt.Paint paint ) {
        if ( paint instanceof java.awt.TexturePaint ) {
            return true;
        }
        return false;
    }


    /**
     * A paint that isn't a java.awt.TexturePaint fails this cast with ClassCastException.
     */
    public void setPaint( java.awt.Paint paint ) {
        setTexturePaint( (java.awt.TexturePaint)paint );
    }


    /**
     * Returns early when the cached paint already equals the new one; otherwise the rectangle and
     * image are taken from the awt paint and it becomes the cache.
     */
    public void setTexturePaint( java.awt.TexturePaint paint ) {
        if ( this.paint != null )
            if ( this.paint.equals( paint ) ) return;

        this.rect = paint.getAnchorRect();
        this.image = paint.getImage();

        this.paint = paint;
    }


    public java.awt.Paint getPaint() {
        if ( this.paint == null ) {
            // After deserialization the inherited paint is null, so the first call recreates it
            // from the restored rectangle and image.
            this.paint = new java.awt.TexturePaint( image, rect );
        }

        return this.paint;
    }


    public java.awt.TexturePaint getTexturePaint() {
        return (java.awt.TexturePaint)getPaint();
    }


    /**
     * Reads exactly what writeObject wrote, in the same order: class name, four doubles, PNG
     * image.
     */
    private void readObject( ObjectInputStream stream )
        throws IOException, ClassNotFoundException {

        // here we manually deserialize the texture paint.
        // mostly, the rectangle,
        // from the input stream.

        String rect2DClassName = stream.readUTF();
        // The concrete Rectangle2D subclass is recreated by name and needs a public no-argument
        // constructor. A class that is not a Rectangle2D fails the type check and becomes an
        // IOException.
        Class rectClass = Class.forName( rect2DClassName, false, TexturePaint.class.getClassLoader() );
        try {
            if ( !Rectangle2D.class.isAssignableFrom( rectClass ) ) throw new ClassCastException( rect2DClassName );
            rect = (Rectangle2D)rectClass.newInstance();
            // The four values arrive as x, y, width, height, matching the order writeObject uses.
            double x = stream.readDouble();
            double y = stream.readDouble();
            double width = stream.readDouble();
            double height = stream.readDouble();

            rect.setRect( x, y, width, height );
            // The image is decoded straight from the object stream, following the four doubles.
            image = ImageIO.read( stream );
        }
        catch ( ClassCastException cce ) {
            String msg = "TexturePaint.readObject: can't deserialize rectangle, Rectangle2D type expected.";
            // Each handler logs the failure with its cause under this class's package name, then
            // raises an IOException carrying only the message.
            LoggerManager.severe( ReflectionHelper.getPackageName( getClass() ), msg, cce );
            throw new IOException(msg);
        }
        catch ( IllegalAccessException iae ) {
            String msg = "TexturePaint.readObject: can't deserialize rectangle2D object.";
            LoggerManager.severe( ReflectionHelper.getPackageName( getClass() ), msg, iae );
            throw new IOException(msg);
        }
        catch ( InstantiationException ie ) {
            String msg = "TexturePaint.readObject: can't deserialize rectangle2D object.";
            LoggerManager.severe( ReflectionHelper.getPackageName( getClass() ), msg, ie );
            throw new IOException(msg);
        }
        catch ( ExceptionInInitializerError eiie ) {
            String msg = "TexturePaint.readObject: can't deserialize rectangle2D object.";
            LoggerManager.severe( ReflectionHelper.getPackageName( getClass() ), msg, eiie );
            throw new IOException(msg);
        }
        catch ( SecurityException se ) {
            String msg = "TexturePaint.readObject: can't deserialize rectangle2D object.";
            LoggerManager.severe( ReflectionHelper.getPackageName( getClass() ), msg, se );
            throw new IOException(msg);
        }
    }


    /**
     * The rectangle's runtime class name is written first so readObject can recreate the same
     * Rectangle2D subclass, such as Rectangle2D.Double, before setting its bounds.
     */
    private void writeObject( ObjectOutputStream stream )
        throws IOException {

        // Here we manually serialize the texture paint stuff:
        // the rectangle class name and bounds, then the image as png.

        stream.writeUTF( rect.getClass().getName() );
        stream.writeDouble( rect.getX() );
        stream.writeDouble( rect.getY() );
        stream.writeDouble( rect.getWidth() );
        stream.writeDouble( rect.getHeight() );
        // PNG is the format readObject's ImageIO.read decodes from the same stream.
        ImageIO.write( image, "png", stream );
    }
}
