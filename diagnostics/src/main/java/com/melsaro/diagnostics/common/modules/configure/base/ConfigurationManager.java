package com.melsaro.diagnostics.common.modules.configure.base;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItemStore;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModuleStore;
import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The <code>ConfigurationManager</code> is the entry point into the configuration framework.
 * Using this class, clients can obtain <code>IConfigurationItem</code> and <code>IConfigurationModule</code>
 * instances in order to perform read, write and verification operations.
 * 
 */
public class ConfigurationManager {

    // The configuration item store - contains all configuration items used to perform
    // configuration operations.
    private static IConfigurationItemStore itemStore;

    // The configuration module store - contains all configuration modules used to perform
    // configuration operations.
    private static IConfigurationModuleStore moduleStore;

    // A reference to the resource manager.
    private static IResourceManager resourceManager;

    static {
        // Attempt to get a reference to the "default" ResourceManager.
        try {
            // Loaded once per class; a missing manager leaves stores built without localization.
            resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
        } catch (MissingResourceException noResourceManager) {
            resourceManager = null; // Indicate that none was found
        }
    }

    /**
     * Sets the configuration store to the specified property file.
     * 
     * @param storeFileName The name of the property file that contains the configuration
     *                      store items.
     */
    public static void setStore(String storeFileName) {
        // One file serves as both item store and module store; the cast relies on
        // PropertyFileStore implementing both.
        itemStore = new PropertyFileStore(resourceManager, storeFileName);
        moduleStore = (PropertyFileStore)itemStore;
    }

    /**
     * Sets the configuration item and module store to the given value.
     * @param itemStoreFileName the configuration item store name
     * @param moduleStoreFileName the configuration module store name
     */
    public static void setStores(String itemStoreFileName, String moduleStoreFileName) {
        itemStore = new PropertyFileStore(resourceManager, itemStoreFileName);
        moduleStore = new PropertyFileStore(resourceManager, moduleStoreFileName);
    }

    /**
     * Retrieves an <code>IConfigurationItem</code> from the configuration item store.
     * 
     * @param key The key associated with the configuration item to retrieve.  This
     *            identifies the configuration item in the configuration store.
     * @return An <code>IConfigurationItem</code> instance for the specified item key.
     */
    public static IConfigurationItem getConfigurationItem(String key) {
        return itemStore.loadConfigurationItem(key);
    }

    /**
     * Retrieves an <code>IConfigurationModule</code> from the configuration module store.
     * 
     * @param key The key associated with the configuration module to retrieve.  This
     *            identifies the configuration module in the configuration store.
     * @return An <code>IConfigurationModule</code> instance for the specified module key.
     */
    public static IConfigurationModule getConfigurationModule(String key) {
        return moduleStore.loadConfigurationModule(key);
    }

    /**
     * Resets every item listed under keys ending in ".items": items with a default get it written,
     * and those without are disabled.
     */
    public static void setAllValuesToDefault(String fileName) {
        Properties configProperties = new Properties();

        try {
            // The stream is never closed. Store lookups need setStore or setStores to have been
            // called first.
            configProperties.load(new FileInputStream(fileName));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        Enumeration keys = configProperties.propertyNames();
        while (keys.hasMoreElements()) {
            String nextKey = (String)keys.nextElement();

            if (nextKey.endsWith(".items")) {
                String items = configProperties.getProperty(nextKey);
                if (null == items) {
                    // Returning here ends the whole scan, not just this key.
                    return;
                }

                StringTokenizer itemList = new StringTokenizer(items, ",");
                while (itemList.hasMoreTokens()) {
                    String itemName = itemList.nextToken();

                    IConfigurationItem item = ConfigurationManager.getConfigurationItem(itemName);
                    try {
                        Object defaultValue = item.getDefaultValue();
                        if (null != defaultValue) {
                            System.out.println("Setting '" + itemName + "' to '" + defaultValue
                                               + "'");
                            item.setValue(defaultValue);
                        } else {
                            System.out.println("Calling disable on '" + itemName + "'");
                            // disable does nothing for items whose can_disable flag is false.
                            item.disable();
                        }
                    } catch (ConfigurationException ce) {
                        ce.printStackTrace();
                    }
                }
            }
        }
    }
}
