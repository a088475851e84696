package com.melsaro.diagnostics.common.util.resource;

import java.util.Enumeration;
import java.util.Locale;

import javax.swing.ImageIcon;

/***
 * An interface that manages localized string resources.
 */
public interface IResourceManager {

    /***
     * Get a formatted string.
     */
    String getFormattedString(String key, String[] parameters);

    /***
     * Get an image.
     */
    ImageIcon getIcon(String iconName);

    /***
     * This method gets a resource, but all the parameters are also resources.
     *
     * @param key                -- The resource to be gotten.
     * @param parameterResources -- The array of parameters, which are resources.
     *
     * @return The formatted string.
     *
     */
    String getResourceFormattedString(String key, String[] parameterResources);

    /***
     * This method gets a resource string.
     */
    String getString(String key);

    /***
     * Register child resource managers.
     */
    void registerChildManager(IResourceManager manager);

    /***
     * UnRegister child resource managers.
     */
    void unregisterChildManager(IResourceManager manager);

    /***
     * Returns the locale of this resource manager.
     */
    Locale getLocale();

    /***
     * Return all of the keys in this resource manager
     */
    Enumeration getAllKeys();

}
