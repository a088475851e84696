package com.melsaro.diagnostics.client.gui.diagram.properties.api;

/**
 * This interface adds methods to support suggesting, and removing modifiers
 */
public interface IModifierContainer extends IPropertyContainer {

    /**
     * Method for retrieving the list of possible modifiers for the container
     * @return
     */
    IVisualModifier[] getPossibleModifiers();

    /**
     * Remove the requested Modifier from the container.
     */
    void removeModifier(IVisualModifier vizMod);
}
