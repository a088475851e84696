package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.Iterator;

import mercury.picocontainer.ComponentAdapter;
import mercury.picocontainer.PicoContainer;

/**
 * Base class for Module objects - objects capable of being loaded by ModuleLoader.
 *
 */
public abstract class AbstractModule implements IModule {
	/**
	 * The name of this module.
	 */
	private String name;

	/**
	 * Module-specific properties.
	 */
	protected PropertiesUtil moduleProperties;

	/**
	 * True once this module has been initialized.
	 */
	private boolean isInitialized = false;

	/**
	 * The ModuleLoader object that loaded this module.
	 */
	private ModuleLoader moduleLoader;

	/**
	 * Returns the name of this module.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of this module and the ModuleLoader that loaded it.
	 */
	public void setName(String name, ModuleLoader moduleLoader) {
		// Name and loader are set together by the loader's adapter right after construction;
		// lookups through getModule and getObjectByName fail with a null loader before this.
		this.name = name;
		this.moduleLoader = moduleLoader;
	}

	/**
	 * Initializes the module.  The default implementation sets the
	 * isInitialized variable to true.
	 * Implementers will want to perform their own initialization and then
	 * call super.initialize().
	 */
	public void initialize() {
		// Subclasses that override without calling super leave isInitialized false, which
		// postInitialize implementations may check.
		isInitialized = true;
	}

	/**
	 * Returns true once the module has been initialized.
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Post initialization step; the default implementation does nothing.
	 *
	 * Subclasses should manually check for an initialized state by calling
	 * isInitialized().
	 */
	public void postInitialize() {
	}

	/**
	 * Returns the ModuleLoader object that loaded this module.
	 */
	public ModuleLoader getModuleLoader() {
		return moduleLoader;
	}

	/**
	 * Returns an IModule object by name.
	 */
	public IModule getModule(String name) {
		return moduleLoader.getModule(name);
	}

	/**
	 * Returns an IModule of a given type.
	 */
	public IModule getModule(Class type) {
		return moduleLoader.getModule(type);
	}

	/**
	 * Returns true if IModule named name exists in this Application.
	 */
	public boolean hasModule(String name) {
		return moduleLoader.hasModule(name);
	}

	/**
	 * Returns the container holding the loaded modules and objects.
	 */
	public PicoContainer getContainer() {
		// The loader itself is the container, so lookups here see every module's registered
		// objects.
		return moduleLoader;
	}

	/**
	 * Returns the properties for this module.
	 */
	public PropertiesUtil getModuleProperties() {
		return moduleProperties;
	}

	/**
	 * Sets the properties for the module.
	 */
	public final void setModuleProperties(PropertiesUtil properties) {
		// Stores a clone so later changes to the caller's properties do not affect this module; a
		// null argument throws.
		moduleProperties = (PropertiesUtil) properties.clone();
	}

	/**
	 * Returns the value of one of the properties associated with this module.
	 */
	public String getModuleProperty(String key, String def) {
		return moduleProperties.getProperty(key, def);
	}

	/**
	 * Returns an IModuleObject object by name.
	 */
	public Object getObjectByName(String objectName) {
		// Objects are keyed by the module name joined with the object name, so the same object
		// name in two modules resolves separately.
		return moduleLoader.getObjectByFullName(ModuleLoader.getFullModuleObjectName(name, objectName)
		);
	}

	public Object getObjectByType(Class type) {
		// Assumes the loader is a SynchronizedPicoContainer; otherwise the cast throws
		// ClassCastException.
		return ((SynchronizedPicoContainer) moduleLoader).getComponentInstanceOfType(type);
	}

	public void registerObjectByType(Class type) {
		moduleLoader.registerModuleObject(this, type);
	}

	/**
	 * Returns a description of this Module object and its objects.
	 */
	public String toString() {
		// A null name is passed to the StringBuffer constructor, which throws.
		StringBuffer ret = new StringBuffer(name);
		ret.append(" module, objects: \n");
		// cache reference to moduleLoader
		ModuleLoader moduleLoader = getModuleLoader();
		for (Iterator i = moduleLoader.getObjectNamesForModule(name).iterator();
			 i.hasNext();)
		{
			String objectName = (String) i.next();
			ret.append("  ");
			ret.append(objectName);
			ret.append(" : instanceof ");
			ComponentAdapter ca = moduleLoader.getObjectComponentAdapter(ModuleLoader.getFullModuleObjectName(name, objectName));
			// An object name without a registered adapter prints as "null" rather than failing.
			ret.append(ca == null ? "null" : ca.getComponentImplementation().getName());
			ret.append("\n");
		}
		return ret.toString();
	}
}
