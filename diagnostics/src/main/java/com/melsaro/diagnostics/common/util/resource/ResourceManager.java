package com.melsaro.diagnostics.common.util.resource;

import com.melsaro.diagnostics.common.locale.LocaleUtil;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ReflectionHelper;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.ImageIcon;

/***
 * This is a class that handles resource file lookups.
 * Keys missing from this resource file are looked up in the child managers.
 *
 */
public class ResourceManager implements IResourceManager {
    /**
     * Format this string with objects from the resource.
     */
    public String getFormattedString(String key, String[] parameters) {
        String unformattedString = getString(key);
        return (unformattedString == null ? null : MessageFormat.format(unformattedString, (Object[]) parameters));
    }

    /**
     * This method will load an icon using the RESOURCE passed to use as the
     * filename of the icon to load.
     */
    public ImageIcon getIcon(String iconName) {
        ImageIcon icon = null;
        try {
            // The bundle value is a path to the image, not the image itself.
            String resourceImageName = mResources.getString(iconName);
            // A key present here but naming a missing image yields null without consulting
            // children.
            icon = loadIcon(resourceImageName);
        } catch (MissingResourceException e) {
            // try all my children
            ResourceManagerCollection children = getChildren();
            int s = children.size();
            for (int i = 0; i < s; i++) {
                // Children are searched in registration order; the first non-null icon wins.
                icon = children.get(i).getIcon(iconName);
                if (null != icon) {
                    return icon;
                }
            }
        }
        return icon;
    }


    /**
     * This method gets a resource, but all the parameters are also resources.
     *
     * @param key                -- The resource to be gotten.
     * @param parameterResources -- The array of parameters, which are resources.
     *
     * @return The formatted string.
     *
     */
    public String getResourceFormattedString(String key, String[] parameterResources) {
        // Throws NullPointerException for a null array; an empty array formats the key with no
        // arguments.
        String[] parameters = new String[parameterResources.length];
        for (int i = 0, s = parameterResources.length; i < s; i++) {
            // A missing parameter key becomes null, which MessageFormat renders as "null".
            parameters[i] = getString(parameterResources[i]);
        }
        return getFormattedString(key, parameters);
    }

    /**
     * This method gets a resource string.
     */
    public String getString(String key) {
        String resource = null;
        try {
            // Only a missing key falls through to the children; a key present here always wins,
            // even over deeper managers.
            resource = mResources.getString(key);
        } catch (MissingResourceException e) {
            // try all my children
            ResourceManagerCollection children = getChildren();
            int s = children.size();
            for (int i = 0; i < s; i++) {
                resource = children.get(i).getString(key);
                if (null != resource) {
                    return resource;
                }
            }
        }
        return resource;
    }

    /**
     * Add a child resource manager.
     */
    public void registerChildManager(IResourceManager theChildManager) {
        if (null == theChildManager) {
            throw new IllegalArgumentException("Cannot have a null child resource manager!");
        }
        // Ignores self-registration, which would make lookups recurse forever; longer cycles are
        // not checked.
        if (this != theChildManager) {
            mChildren.addResourceManager(theChildManager);
        }
    }

    /**
     * Remove a child resource manager.
     */
    public void unregisterChildManager(IResourceManager theChildManager) {
        if (null == theChildManager) {
            throw new IllegalArgumentException("Cannot have a null child resource manager!");
        }
        mChildren.removeResourceManager(theChildManager);
    }

    /**
     * Return the locale.
     */
    public Locale getLocale() {
        return mResources.getLocale();
    }

    /**
     * Get all of the keys.
     */
    public Enumeration getAllKeys() {
        // Only keys of this bundle and its locale parents, not those of child managers.
        return mResources.getKeys();
    }

    /**
     * Simple debugging dumpout for figuring out resource problems.
     */
    public void debug() {
        System.out.println("======================\n");
        System.out.println("This resource manager: " + System.identityHashCode(this));
        System.out.println("  I came from:         " + mResourceBundlePath);
        System.out.println("  Number of children:  " + getChildren().size());
        System.out.println("  My key / value pairs are as follows:\n\n");
        dumpAllKeys();
        System.out.println("");
        for (int index = 0; index < getChildren().size(); index++) {
            System.out.println("Child #" + index + " of " + System.identityHashCode(this) + " is " +
                               System.identityHashCode(getChildren().get(index)));
            ((ResourceManager) getChildren().get(index)).debug();
        }
    }

    /**
     * Get all of the keys and values of this resource manager.
     */
    public void dumpAllKeys() {
        Enumeration keys = mResources.getKeys();
        while (keys.hasMoreElements()) {
            String nextKey = (String) keys.nextElement();
            System.out.println(nextKey + " == '" + mResources.getString(nextKey) + "'");
        }
    }

    /**
     * Create a resource manager hierarchy for all classes from bottomOfHierarchy up to topOfHierarchy. The manager of
     * topOfHierarchy is the root, and each subclass's manager is chained as the child of its superclass's manager.
     * Classes without a resource bundle are skipped.
     */
    public static IResourceManager createAllResourceManagers(Class topOfHierarchy, Class bottomOfHierarchy) {
        return createAllResourceManagers(topOfHierarchy, bottomOfHierarchy, null);
    }

    /**
     * Create a resource manager hierarchy for all classes from bottomOfHierarchy up to topOfHierarchy. The manager of
     * topOfHierarchy is the root, and each subclass's manager is chained as the child of its superclass's manager.
     * Classes without a resource bundle are skipped.
     */
    public static IResourceManager createAllResourceManagers(Class topOfHierarchy, Class bottomOfHierarchy,
                                                             String languageString) {
        Stack<IResourceManager> resourceManagers = new Stack<IResourceManager>();
        String topOfHierarchyName = topOfHierarchy.getName();
        // go through each of the classes and get their resource managers
        Class currentClass = bottomOfHierarchy;
        // Walks upward by superclass; if topOfHierarchy is not an ancestor, getSuperclass
        // eventually returns null and this throws NullPointerException.
        while (!topOfHierarchyName.equals(currentClass.getName())) {
            try {
                IResourceManager resourceManager = getResourceManager(currentClass, languageString);
                resourceManagers.push(resourceManager);
            } catch (MissingResourceException mre) {
                // no resource bundle for this class
            }
            currentClass = currentClass.getSuperclass();
        }
        try {
            IResourceManager resourceManager = getResourceManager(topOfHierarchy, languageString);
            resourceManagers.push(resourceManager);
        } catch (MissingResourceException mre) {
            // no resource bundle for this class
        }
        // now that we have them all chain them all together
        IResourceManager rootManager = null;
        // Returns null when no class in the range has a bundle.
        if (!resourceManagers.isEmpty()) {
            // The top class's manager was pushed last, so it pops first and becomes the root, and
            // lookups then descend toward the bottom class.
            rootManager = resourceManagers.pop();
        }
        IResourceManager parentManager = rootManager;
        while (!resourceManagers.isEmpty()) {
            IResourceManager childManager = resourceManagers.pop();
            // Each manager takes the next subclass's manager as its only registered child, forming
            // a chain rather than a tree.
            parentManager.registerChildManager(childManager);
            parentManager = childManager;
        }
        return rootManager;
    }

    public static IResourceManager getResourceManager(Class clazz) {
        // A null locale selects the default locale in the constructor but is cached under its own
        // null key.
        return getResourceManager(ReflectionHelper.getPackageName(clazz), null);
    }

    public static IResourceManager getResourceManager(Class clazz, Locale locale) {
        return getResourceManager(ReflectionHelper.getPackageName(clazz), locale);
    }

    public static IResourceManager getResourceManager(Class clazz, String localeString) {
        // An unparseable or null string falls back to the default locale.
        Locale locale = LocaleUtil.createLocaleFromString(localeString);
        if (null == locale) {
            locale = Locale.getDefault();
        }
        return getResourceManager(clazz, locale);
    }

    /**
     * Get the cached resource manager for the bundle path and locale, creating it if needed.
     *
     **/
    private static IResourceManager getResourceManager(String resourceBundlePath, Locale locale) {
        IResourceManager newManager;
        // One lock guards the whole cache, so two threads never build a manager for the same path
        // and locale.
        synchronized (mLocaleToPathmapMap) {
            HashMap<String, IResourceManager> pathToManagerMap = mLocaleToPathmapMap.get(locale);
            if (pathToManagerMap == null) {
                // if we don't have a hash created for this locale then create a new one
                pathToManagerMap = new HashMap<String, IResourceManager>();
            }
            newManager = pathToManagerMap.get(resourceBundlePath);
            if (null == newManager) {
                newManager = new ResourceManager(resourceBundlePath, locale);
                pathToManagerMap.put(resourceBundlePath, newManager);
                // The per-locale map is stored only once it holds a manager.
                mLocaleToPathmapMap.put(locale, pathToManagerMap);
            }
        }
        return newManager;
    }

    protected ResourceManagerCollection getChildren() {
        return mChildren;
    }

    protected static class ResourceManagerCollection {
        private ArrayList<IResourceManager> mList = new ArrayList<IResourceManager>();

        public ResourceManagerCollection() {
        }

        public void addResourceManager(IResourceManager manager) {
            if (!mList.contains(manager)) {
                mList.add(manager);
            }
        }

        public IResourceManager get(int index) {
            return mList.get(index);
        }

        public void removeResourceManager(IResourceManager manager) {
            int index = mList.indexOf(manager);
            if (index != -1) {
                mList.remove(index);
            }
        }

        public int size() {
            return mList.size();
        }
    }

    /**
     * Managers are shared through the cache, so child registrations made on one are seen by every
     * caller of the same path and locale.
     */
    private ResourceManager(String resourceBundlePath, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // For example, package "a.b" gives base name "a.b.Resource".
        String baseName = resourceBundlePath + RESOURCE_BUNDLE_NAME;
        try {
            mResources = ResourceBundle.getBundle(baseName, locale);
        } catch (MissingResourceException ex) {
            LoggerManager.severe("ResourceManager",
                    "Unable to find a resource bundle at \"" + baseName + "\" for \"" + locale + "\". Defaulting to English.",
                    ex);
            // If no English bundle exists either, MissingResourceException escapes;
            // createAllResourceManagers treats that as a class with no bundle.
            mResources = ResourceBundle.getBundle(baseName, Locale.ENGLISH);
        }
        mResourceBundlePath = resourceBundlePath;
    }


    /**
     * Load an resource based icon into an imageicon.
     *
     * @param iconResource - A string representing the icon resurce to load.
     *
     * @return An image icon made from the icon resource passed, or null if the resource is not found.
     */

    private ImageIcon loadIcon(String iconResource) {
        // Resolved relative to the runtime class's package unless the path starts with a slash.
        URL resourceURL = getClass().getResource(iconResource);
        ImageIcon icon;

        if (null == resourceURL) {
            icon = null;
        } else {
            icon = new ImageIcon(resourceURL);
        }
        return icon;
    }

    // child managers consulted when a key is missing here
    private ResourceManagerCollection mChildren = new ResourceManagerCollection();
    // locale -> <path, manager>
    private static final HashMap<Locale, HashMap<String, IResourceManager>> mLocaleToPathmapMap =
            new HashMap<Locale, HashMap<String, IResourceManager>>();
    private static final String RESOURCE_BUNDLE_NAME = ".Resource";
    private ResourceBundle mResources;
    private String mResourceBundlePath;
}
