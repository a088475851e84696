/*
 * Builds one configuration module from properties that share a key prefix: for key "net" the
 * constructor reads "net.description", "net.expert_level", "net.short_description", "net.items"
 * and "net.sub_modules" through the module store, and the verifier entries through the item store.
 * The item and sub-module lists are kept as names only, and getItems and getSubModules turn them
 * into objects through the stores on each call. verify hands the module, its parsed verifier
 * arguments and both stores to a verifier built once by reflection in the constructor, or reports
 * success when none is configured.
 */
package com.melsaro.diagnostics.common.modules.configure.base;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItemStore;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModuleStore;
import com.melsaro.diagnostics.common.modules.configure.api.IModuleVerifier;
import com.melsaro.diagnostics.common.modules.configure.api.VerificationResult;
import com.melsaro.diagnostics.common.util.ReflectionHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 *A group of configuration items and sub-modules, described by properties
 *read from a configuration store
 */
class ConfigurationModule implements IConfigurationModule
{
    /**
     * Null until setResourceManager is called; while null, getDescription returns the description
     * read from the store.
     */
    private IResourceManager resourceManager;
    private IConfigurationModuleStore moduleStore;
    private IConfigurationItemStore itemStore;

    /**
     * Prefix for every property this module reads, and the key used for the localized description
     * lookup.
     */
    private String key;
    private String description;
    /**
     * Stays 0 when the ".expert_level" property is absent, so such a module shows at the lowest
     * user level.
     */
    private int expertLevel;
    private String shortDescription;
    /**
     * Null, not empty, when the list property is absent; getItems and getSubModules then return
     * null as well.
     */
    private String[] itemNames;
    private String[] subModuleNames;

    /** This object knows how to verify this item. */
    private IModuleVerifier verifier;
    private String verifierDescription;
    /**
     * Built only after the verifier instance exists, so it stays null when no verifier is
     * configured or its construction fails.
     */
    private List<String> verifierArgs;

    /**
     *Constructor
     *@param theKey the property key prefix for this module
     *@param theModuleStore the factory to be used to generate
     *sub-configuration modules
     *@param theItemStore the factory to be used to generate
     *configuration items
     */
    public ConfigurationModule(String theKey,
                               IConfigurationModuleStore theModuleStore,
                               IConfigurationItemStore theItemStore)
    {
        key = theKey;
        moduleStore = theModuleStore;
        itemStore = theItemStore;

        // Defaults to null, so a module without a ".description" entry has no text unless a
        // resource manager later supplies one.
        description = getModuleStore().getResolvedProperty(getKey() + ".description",
                                                           null);
        expertLevel = getModuleStore().getProperty(getKey() + ".expert_level",
                                                   0);
        shortDescription = getModuleStore().getResolvedProperty(getKey() + ".short_description",
                                                                null);

        // Only names are stored here; the objects are created later through the stores.
        itemNames = getModuleStore().getPropertyList(getKey() + ".items", null);
        subModuleNames = getModuleStore().getPropertyList(getKey() +
                                                          ".sub_modules",
                                                          null);

        // Must run after key and both stores are assigned, because createVerifier reads its
        // properties through getKey and getItemStore.
        createVerifier();

    }

    /** {@inheritDoc} */
    public IResourceManager getResourceManager()
    {
        return resourceManager;
    }

    /** {@inheritDoc} */
    public void setResourceManager(IResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
    }

    /**
     *AbstractBase property description
     *@return property description
     */
    public String getDescription()
    {
        // The localized text, when found, overwrites the cached field, so later calls return it
        // even after the resource manager is set to null.
        String localizedDescription = null;
        if (resourceManager != null)
        {
            localizedDescription = resourceManager.getString(getKey()
                                                             + ".description");
        }

        if (localizedDescription != null)
        {
            description = localizedDescription;
        }

        return description;
    }

    /**
     *Get the expert level for how often this configuration module is used
     *@return the expert level for how often this configuration module is used
     */
    public int getExpertLevel()
    {
        return expertLevel;
    }

    /**
     *AbstractBase property short description to be used in GUIs
     *@return property short description
     */
    public String getShortDescription()
    {
        return shortDescription;
    }

    /**
     * Get sub-configuration modules
     * @return sub-configuration modules for given module
     */
    public IConfigurationModule[] getSubModules()
    {
        // A new array is built on each call; with PropertyFileStore the entries are cached per
        // name, so repeated calls return the same module objects.
        IConfigurationModule[] modules = null;
        if (null != subModuleNames)
        {
            int numModules = subModuleNames.length;
            modules = new IConfigurationModule[numModules];

            for (int index = 0; index < numModules; index++)
            {
                modules[index] =
                        getModuleStore().loadConfigurationModule(subModuleNames[index]);
            }
        }
        return modules;
    }

    /**
     * Get configuration items for given module
     * @return configuration items for module
     */
    public IConfigurationItem[] getItems()
    {
        // Same pattern as getSubModules: a fresh array per call, filled by name through the item
        // store.
        IConfigurationItem[] items = null;
        if (null != itemNames)
        {
            int numItems = itemNames.length;
            items = new IConfigurationItem[numItems];

            for (int index = 0; index < numItems; index++)
            {
                items[index] =
                        getItemStore().loadConfigurationItem(itemNames[index]);
            }
        }
        return items;
    }

    /**
     * Verify given module.
     * @return result of module verification
     */
    public VerificationResult verify()
    {
        VerificationResult result = null;

        // No verifier means success with an empty reason, which also covers a verifier whose class
        // could not be loaded.
        if (null == verifier)
        {
            result = new VerificationResult(true, "");
        }
        else
        {
            // The verifier receives this module plus both stores, so it can read other items and
            // properties while checking.
            result =
                    verifier.verify(this, verifierArgs, getModuleStore(), getItemStore());
        }
        return result;
    }

    private void createVerifier()
    {
        // The verifier properties are read through the item store, unlike the other module
        // properties, which come from the module store.
        verifierDescription =
                getItemStore().getResolvedProperty(getKey() + ".verifier_description",
                                                   null);

        String verifierName =
            getItemStore().getResolvedProperty(getKey() + ".verifier",
                                               null);

        // A missing, empty or whitespace-only class name disables verification.
        if ( (null == verifierName) ||
            (0 == verifierName.trim().length()) )
        {
            verifier = null;
        }
        else
        {
            try
            {
                // The class must be loadable by name, have a public no-argument constructor and
                // implement IModuleVerifier; otherwise the exception or failed cast lands in the
                // catch block and verifier remains null.
                Class<?> verifierClass = Class.forName(verifierName);
                Constructor<?> verifierConstructor =
                    verifierClass.getConstructor( (Class[])null );
                verifier =
                    (IModuleVerifier)verifierConstructor.newInstance( (Object[])null );


                verifierArgs = new ArrayList<String>();

                // gather verifier args if user specified some
                String verifierStringArgs =
                    getItemStore().getResolvedProperty(getKey() +
                                                       ".verifier_args",
                                                       null);
                if (null != verifierStringArgs)
                {
                    // StringTokenizer skips empty tokens and does not trim: "a,,b " yields the two
                    // arguments "a" and "b ".
                    StringTokenizer parser =
                            new StringTokenizer(verifierStringArgs, ",");

                    while (parser.hasMoreTokens())
                    {
                        verifierArgs.add(parser.nextToken());
                    }
                }

            }
            catch (Exception e)
            {
                // The failure is only logged; construction of the module continues and verify then
                // reports success because verifier was never assigned.
                LoggerManager.severe(ReflectionHelper.getPackageName(getClass()),
                                     "Unable to create verifier from class name " +
                                     verifierName + ".",
                                     e);
            }

        }
    }

    private IConfigurationItemStore getItemStore()
    {
        return itemStore;
    }

    private String getKey()
    {
        return key;
    }

    private IConfigurationModuleStore getModuleStore()
    {
        return moduleStore;
    }
}
