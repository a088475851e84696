package com.melsaro.opal.javaprobe.resource;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle lookup for the setup tools, laid out like
 * com.melsaro.diagnostics.common.util.resource.ResourceManager: the bundle of a package is
 * "package.name", one manager a bundle and locale, an unknown locale falls back to English.
 */
public class ResourceManager implements IResourceManager
{
    private static final HashMap<String, IResourceManager> managers = new HashMap<String, IResourceManager>();

    private final ResourceBundle resources;

    private ResourceManager(String baseName, Locale locale)
    {
        ResourceBundle bundle;
        try
        {
            bundle = ResourceBundle.getBundle(baseName, locale);
        }
        catch (MissingResourceException ex)
        {
            bundle = ResourceBundle.getBundle(baseName, Locale.ENGLISH);
        }
        resources = bundle;
    }

    /**
     * Returns the manager of bundle packageName.bundleName for the locale (the default locale
     * when null).
     */
    public static IResourceManager getResourceManager(String packageName, String bundleName, Locale locale)
    {
        if (locale == null)
        {
            locale = Locale.getDefault();
        }
        String baseName = packageName + "." + bundleName;
        String key = baseName + "_" + locale;
        synchronized (managers)
        {
            IResourceManager manager = managers.get(key);
            if (manager == null)
            {
                manager = new ResourceManager(baseName, locale);
                managers.put(key, manager);
            }
            return manager;
        }
    }

    /**
     * Returns the text of key, or null when the bundle lacks it.
     */
    public String getString(String key)
    {
        try
        {
            return resources.getString(key);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    public String getFormattedString(String key, String[] parameters)
    {
        String text = getString(key);
        return (text == null ? null : MessageFormat.format(text, (Object[]) parameters));
    }
}
