package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.util.DiagProperties;

import mercury.picocontainer.PicoContainer;

/**
 * Lifecycle contract: setName first, then initialize, then postInitialize.
 */
public interface IModule {

    public void initialize();

    public boolean isInitialized();

    public void postInitialize();

    /**
     * This method should be called immediately after instantiation of the
     * Module. It is used to set the name of the module and establish the
     * relationship to the module loader.
     * 
     * @param name
     *            is the name of the module.
     * @param moduleLoader
     *            is the ModuleLoader for the module.
     */
    public abstract void setName(String name, ModuleLoader moduleLoader);

    /**
     * This method gets the name of the module.
     * 
     * @return the name of the module.
     */
    public abstract String getName();

    /**
     * This method is responsible for retrieving a module object with the
     * specified name that is owned by this module.
     * 
     * @param objectName
     *            is the name of the object.
     * @return the module object.
     */
    public abstract Object getObjectByName(String objectName);

    /**
     * This method is responsible for retrieving a module object of the
     * specified type.
     * 
     * @param type
     *            is the type of the object.
     * @return the module object.
     */
    public abstract <T> T getObjectByType(Class<T> type);

    /**
     * This method retrieves the module properties for this module.
     * 
     * @return the module properties.
     */
    public abstract DiagProperties getModuleProperties();

    /**
     * This method sets the module properties for this module.
     * 
     * @param modProperties
     *            the module properties.
     */
    public abstract void setModuleProperties(DiagProperties modProperties);

    /**
     * This method retrieves a model property with the specified name from the
     * model property file. If the property is not found then the defaultValue
     * is returned.
     * 
     * @param name
     *            is the key in the property file.
     * @param defaultValue
     *            is the value to return if the key is not found.
     * @return the property value.
     */
    public abstract String getModuleProperty(String name, String defaultValue);

    /**
     * Look up other modules through the shared module loader.
     */
    public abstract IModule getModule(String name);

    public abstract <T extends IModule> T getModule(Class<T> type);

    public abstract boolean hasModule(String name);

    /**
     * The container that holds the module objects.
     */
    public abstract PicoContainer getContainer();

    /**
     * This method gets the moduleloader associated with this module
     * 
     * @return the moduleloader associated with this module
     */
    public abstract ModuleLoader getModuleLoader();

}
