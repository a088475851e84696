/*
 * Base module that holds its name, its properties and the ModuleLoader it belongs to, and forwards
 * module and object lookups to that loader. setName must run before the lookup methods,
 * registerObjectByType and toString, because they dereference the loader it stores.
 * getModuleProperty likewise needs setModuleProperties first. initialize only sets the initialized
 * flag and postInitialize does nothing, so subclasses override them for real work.
 */
package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.util.DiagProperties;

import mercury.picocontainer.ComponentAdapter;
import mercury.picocontainer.PicoContainer;

public abstract class AbstractModule implements IModule {
    private String name;

    protected DiagProperties moduleProperties;

    private boolean isInitialized = false;

    private ModuleLoader moduleLoader;

    public AbstractModule() {}

    public String getName() {
        return name;
    }

    public void setName(String name, ModuleLoader moduleLoader) {
        this.name = name;
        this.moduleLoader = moduleLoader;
    }

    public void initialize() {
        isInitialized = true;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void postInitialize() {
    // empty
    }

    public ModuleLoader getModuleLoader() {
        return moduleLoader;
    }

    public IModule getModule(String name) {
        return moduleLoader.getModule(name);
    }

    public <T extends IModule> T getModule(Class<T> type) {
        return moduleLoader.getModule(type);
    }

    public boolean hasModule(String name) {
        return moduleLoader.hasModule(name);
    }

    /**
     * The ModuleLoader itself is the PicoContainer handed out here.
     */
    public PicoContainer getContainer() {
        return moduleLoader;
    }

    public DiagProperties getModuleProperties() {
        return moduleProperties;
    }

    public final void setModuleProperties(DiagProperties properties) {
        moduleProperties = properties;
    }

    /**
     * This method retrieves a model property with the specified name from the model
     * property file. If the property is not found then the defaultValue is returned.
     * 
     * @param key
     *            is the key in the property file.
     * @param defaultValue
     *            is the value to return if the key is not found.
     * @return the property value.
     */
    public String getModuleProperty(String key, String defaultValue) {
        return moduleProperties.getProperty(key, defaultValue);
    }

    /**
     * Object names are local to this module, so the loader is asked for the full name built from
     * this module's name and objectName.
     */
    public Object getObjectByName(final String objectName) {
        return moduleLoader.getObjectByFullName(ModuleLoader.getFullModuleObjectName(name, objectName));
    }

    /**
     * The loader returns Object, so this cast is unchecked; a wrong type surfaces as a
     * ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getObjectByType(Class<T> type) {
        return (T) moduleLoader.getComponentInstanceOfType(type);
    }

    public void registerObjectByType(Class type) {
        moduleLoader.registerModuleObject(this, type);
    }

    /**
     * Lists each object the loader records for this module with its implementation class: a header
     * like "agent module, objects:", then one indented "name : instanceof ClassName" line per
     * object. An object without a component adapter shows null.
     */
    public String toString() {
        StringBuilder ret = new StringBuilder(name);
        ret.append(" module, objects: \n");
        ModuleLoader moduleLoader = getModuleLoader();
        for (String objectName : moduleLoader.getObjectNamesForModule(name)) {
            ret.append("  ");
            ret.append(objectName);
            ret.append(" : instanceof ");
            ComponentAdapter ca = moduleLoader.getObjectComponentAdapter(ModuleLoader.getFullModuleObjectName(name, objectName));
            ret.append((ca == null) ? "null" : ca.getComponentImplementation().getName());
            ret.append("\n");
        }
        return ret.toString();
    }
}
