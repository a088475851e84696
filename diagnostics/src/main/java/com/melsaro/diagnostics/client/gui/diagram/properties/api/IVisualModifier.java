package com.melsaro.diagnostics.client.gui.diagram.properties.api;

/**
 * This interface defines the methods required for a step in the tracer
 * configuration chain.
 */
public interface IVisualModifier extends IPropertyContainer {

    /**
     * Method for retrieving the name of the modifier it could be used as a label by
     * outside/container
     * @return
     */
    String getName();

    /**
     * Returns a description of the modifier, and it's purpose.
     * @return
     */
    String getDescription();

    /**
     * Configure the modifier based upon the initialization objects of previous
     * modifier in the chain an object of this type will be used to represent each
     * step in the modifier chain.
     * @param previous
     */
    void configure(IVisualModifierConfig[] previous);

    // This method will be used to enable the modifier for initial trace.
    void objectGenerated(IModifierContainer generator);

    /**
     * Method public boolean isEnabled()
     * @return
     */
    boolean isEnabled();

    /**
     * Method public void setEnabled()
     * @param bEnable
     */
    void setEnabled(boolean bEnable);

    /**
     * Method public boolean isEditable()
     * @return
     */
    boolean isEditable();

    /**
     * Method public void setEditable()
     * @param bEdit
     */
    void setEditable(boolean bEdit);

    /**
     * Whether the modifier was enabled at the last update.
     * @return
     */
    boolean wasEnabledLastUpdate();

    /**
     * Stores the enabled state read back by wasEnabledLastUpdate.
     */
    void setEnabledLastUpdate(boolean bEnable);
}
