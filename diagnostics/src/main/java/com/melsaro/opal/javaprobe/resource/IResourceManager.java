package com.melsaro.opal.javaprobe.resource;

/**
 * Localized text of the setup tools: the strings of one resource bundle, looked up by key.
 */
public interface IResourceManager
{
    /**
     * Returns the text stored under key.
     */
    String getString(String key);

    /**
     * Returns the text stored under key with {0}, {1} ... replaced by the parameters.
     */
    String getFormattedString(String key, String[] parameters);
}
