package com.melsaro.diagnostics.client.gui.diagram.properties.api;

/**
 * This interface defines the callback method used to notify the user that the
 * value of a property of a IModifierProperty has been changed. Listeners
 * registered with the IModifierContainer will be notified whenever the modifier
 * generates a callde object. As such, they should not hold on to any references
 * to the IObjectRep that may be referenced in the IVisualModifier
 */
public interface IPropertyListener {

    /**
     * This method is called when a property value has been changed.
     * @param prop the IProperty that changed it's value
     * @param oldValue the value before the change
     */
    void valueChanged(IModifierProperty prop, Object oldValue);
}
