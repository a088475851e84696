package com.melsaro.diagnostics.client.gui.diagram.api;

import java.awt.Paint;
import java.io.Serializable;

/**
 * The IPaint interface represents a wrapper around a more concrete Java color class (ie: java.awt.Color).
 * It allows problems with compatibility between similar concrete java classes to be managed by a set of
 * wrapper devices.
 */
public interface IPaint
extends Serializable, Cloneable
{
    /**
     * Implementations wrap a concrete Paint. sameClass tells whether a given Paint has the same
     * kind.
     */
    void setPaint(Paint aPaint);
    Paint getPaint();

    boolean sameClass(Paint aPaint);
    /**
     * Public clone so paints can be copied without the caller knowing the concrete class.
     */
    Object clone();
}
