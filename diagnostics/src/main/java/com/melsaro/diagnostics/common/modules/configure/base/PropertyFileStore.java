package com.melsaro.diagnostics.common.modules.configure.base;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItemStore;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModuleStore;
import com.melsaro.diagnostics.common.util.DiagProperties;
import com.melsaro.diagnostics.common.util.ReflectionHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Class which stores the configuration items and properties for a given configuration
 * module.
 */
public class PropertyFileStore
extends DiagProperties
implements IConfigurationModuleStore, IConfigurationItemStore
{
    private IResourceManager resourceManager;

    private HashMap<String,IConfigurationItem> loadedConfigurationItems;
    private HashMap<String,IConfigurationModule> loadedConfigurationModules;

    /**
     * Constructor
     * @param resourceManager localized string resources for properties
     * @param fileName file where the properties are stored
     */
    public PropertyFileStore( IResourceManager resourceManager,
                              String fileName )
    {
        // The properties file is loaded once at construction; a load failure is logged and leaves
        // the store empty rather than throwing.
        super(new File(fileName));

        try
        {
            load();
        }
        catch( IOException ioe )
        {
            LoggerManager.severe(ReflectionHelper.getPackageName(getClass()),
                                 "Unable to load '" + fileName + "'.", ioe);

        }

        // Stored but never used within this class.
        this.resourceManager = resourceManager;

        // create a hash map of loaded items. This can speed up things
        // by preventing the creation of configuration item objects
        // which are already in use.
        loadedConfigurationItems = new HashMap<String,IConfigurationItem>();
        loadedConfigurationModules = new HashMap<String,IConfigurationModule>();
    }

    /**
     * Load configuration item for the specified key
     * @param key whose configuration item is being loaded
     * @return loaded configuration item
     */
    public IConfigurationItem loadConfigurationItem(String key)
    {
        // Caches per key so every caller shares one item object, and proposed values set on it are
        // seen by all users.
        IConfigurationItem item = loadedConfigurationItems.get(key);

        if (null == item)
        {
            // The item gets this store, so it reads its properties from the same file.
            item = new com.melsaro.diagnostics.common.modules.configure.base.ConfigurationItem(this, key);
            loadedConfigurationItems.put(key, item);
        }

        return item;
    }

    /**
     * Load configuration module for the specified key
     * @param key whose configuration module is being loaded
     * @return loaded configuration module
     */
    public IConfigurationModule loadConfigurationModule(String key)
    {
        // Same caching for modules; a module's properties are therefore read only once per store.
        IConfigurationModule module = loadedConfigurationModules.get(key);

        if (null == module)
        {
            // This store serves as both the module and item source for the new module.
            module = new ConfigurationModule(key, this, this);
            loadedConfigurationModules.put(key, module);
        }

        return module;
    }
}
