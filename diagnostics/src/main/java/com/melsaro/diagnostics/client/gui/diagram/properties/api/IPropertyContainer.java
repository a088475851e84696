package com.melsaro.diagnostics.client.gui.diagram.properties.api;

/**
 * Lifecycle for a group of properties: init before editing, then updated to apply changes or
 * canceled to restore.
 */
public interface IPropertyContainer {

    /**
     * Method that will return all the properties associated with the modifier
     * @return
     */
    IModifierProperty[] getProperties();

    /**
     * Method, it would indicate that all the properties are about to be configured,
     * so all the values would be saved
     */
    void propertiesInit();

    /**
     * Indicate that changes should be applied to objects that represent container
     * This would be called from the objectGenerated(); and OnEditFinished();
     * methods
     */
    void propertiesUpdated();

    /**
     * Method, it would indicate that all the property values will be restored
     */
    void propertiesCanceled();
}
