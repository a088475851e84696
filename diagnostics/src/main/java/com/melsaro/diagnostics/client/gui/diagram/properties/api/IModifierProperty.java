package com.melsaro.diagnostics.client.gui.diagram.properties.api;

import javax.swing.JComponent;

/**
 * This interface defines the methods required for a visual property.
 */
public interface IModifierProperty {

    /**
     * Method for retrieving the name of the property it could be used as a label by
     * outside/container
     * @return
     */
    String getName();

    /**
     * Method public boolean isEnabled()
     * @return
     */
    boolean isEnabled();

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
     * Method, it would indicate that the modifier is about to be configured, soall
     * the needed values would be saved
     */
    void propertyInit();

    /**
     * Method, it would indicate that all the values will be restored
     */
    void propertyCanceled();

    /**
     * Save any changes in the property
     */
    void propertySave();

    /**
     * Return a JComponent that could be used by container to display the
     * property
     * @return
     */
    JComponent getComponentView();

    /**
     * Since property container could be in one view at any given time, releasing all
     * resources associated with the component, would prevent side affects
     */
    void releaseComponentView();
}
