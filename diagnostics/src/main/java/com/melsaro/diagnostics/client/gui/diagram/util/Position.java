package com.melsaro.diagnostics.client.gui.diagram.util;

import com.melsaro.diagnostics.client.gui.diagram.api.IPosition;

import java.io.Serializable;

/** Basic point on 2 dimensional surface.
 * Has a getter and setter for x coordinate and y coordinate.
 */
public class Position implements IPosition, Serializable {

    static final long serialVersionUID = 5718324256889748631L;

    private double xCoordinate;
    private double yCoordinate;


    /** Empty constructor. Positions x and y to 0.0
     */
    public Position() {
        this( 0.0, 0.0 );
    }


    /** Construct position with given x, y coordinates
     */
    public Position( double x, double y ) {
        this.xCoordinate = x;
        this.yCoordinate = y;
    }


    /** Copy constructor
     */
    public Position( IPosition source ) {
        // A null source leaves both coordinates at their 0.0 defaults.
        if ( source != null ) {
            this.xCoordinate = source.getXCoordinate();
            this.yCoordinate = source.getYCoordinate();
        }
    }


    /** Synonym of getYCoordinate */
    public double getY() {
        return getYCoordinate();
    }


    /** Returns Y coordinate. Part of the interface.
     */
    public double getYCoordinate() {
        return yCoordinate;
    }


    /** Synonym of setYCoordinate */
    public void setY( double Y ) {
        setYCoordinate( Y );
    }


    /** Sets Y value. */
    public void setYCoordinate( double aCoordinate ) {
        yCoordinate = aCoordinate;
    }


    /** Synonym of getXCoordinate */
    public double getX() {
        return getXCoordinate();
    }


    /** Returns X coordinate. Part of the interface. */
    public double getXCoordinate() {
        return xCoordinate;
    }

    /** Synonym of setXCoordinate */
    public void setX( double X ) {
        setXCoordinate( X );
    }


    /** Sets X coordinate. */
    public void setXCoordinate( double aCoordinate ) {
        xCoordinate = aCoordinate;
    }


    /** Sets the position */
    public void setPosition( double anX, double anY ) {
        this.xCoordinate = anX;
        this.yCoordinate = anY;
    }


    /**
     * toString method: creates a String representation of the object
     * @return the String representation
     */
    public String toString() {
        return new StringBuffer().append( "X:" ).append( this.xCoordinate ).append( " Y:" ).append( this.yCoordinate ).toString();
    }

}
