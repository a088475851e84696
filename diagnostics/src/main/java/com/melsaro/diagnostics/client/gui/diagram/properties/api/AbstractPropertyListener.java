package com.melsaro.diagnostics.client.gui.diagram.properties.api;

import java.io.Serializable;

/**
 * This class implements the IPropertyListener interface to provide an empty
 * class for users wishing to listen for limited event types.
 */
public class AbstractPropertyListener implements Serializable, IPropertyListener {

    static final long serialVersionUID = -3825317573494607727L;

    /**
     * Method public void valueChanged()
     * @param prop
     * @param oldValue
     */
    public void valueChanged(IModifierProperty prop, Object oldValue) {
    }
}
