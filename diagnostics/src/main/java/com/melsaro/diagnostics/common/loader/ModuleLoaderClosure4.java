package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import mercury.picocontainer.Parameter;
import mercury.picocontainer.PicoContainer;
import mercury.picocontainer.PicoInitializationException;
import mercury.picocontainer.PicoIntrospectionException;
import mercury.picocontainer.defaults.ComponentParameter;
import mercury.picocontainer.defaults.ConstantParameter;
import mercury.picocontainer.defaults.ConstructorInjectionComponentAdapter;

/**
 * PicoContainer ComponentAdapter object for IModuleObject objects.
 */
class ModuleLoaderClosure4 extends ConstructorInjectionComponentAdapter {
	private final ModuleLoader moduleLoader;
	private final PropertiesUtil properties;
	private final String moduleName;

	/**
	 * Defines default parameter types that can be injected into IModuleObject objects.
	 */
	protected Parameter[] createDefaultParameters(Class[] parameters) {
		// Same injection rules as module adapters: properties passed as a constant, the loader
		// resolved by type.
		Parameter[] p = super.createDefaultParameters(parameters);
		for (int i=0; i < parameters.length; ++i) {
			if (parameters[i].isAssignableFrom(PropertiesUtil.class)) {
				// constant injection of properties for this module
				p[i] = new ConstantParameter(properties);
			} else if (parameters[i].isAssignableFrom(ModuleLoader.class)) {
				// disambiguation for parameter injection of the ModuleLoader
				p[i] = new ComponentParameter(Class.class, ModuleLoader.class, false);
			}
		}
		return p;
	}

	/**
	 * Instantiates the component, injecting all the required dependencies as it does so.
	 *
	 * @param container the PicoContainer to be used to lookup dependencies
	 * @return the instantiated component
	 * @throws PicoInitializationException if the instance cannot be instantiated for any reason
	 */
	public Object getComponentInstance(PicoContainer container)
			throws PicoInitializationException, PicoIntrospectionException
	{
		// Unlike the module adapter, a null or non-IModuleObject result is returned unchanged
		// instead of raising an error.
		Object o = super.getComponentInstance(container);
		if (o != null && o instanceof IModuleObject) {
			IModuleObject moduleObject = (IModuleObject) o;
			// Owner is set only after construction, so the constructor cannot see its owning
			// module.
			moduleObject.setOwningModule(moduleName, moduleLoader);
		}
		return o;
	}

	/**
	 * Creates a new ComponentAdapter for IModuleObject objects
	 * @param key the search key for this implementation
	 * @param impl the concrete implementation
	 * @param parameters the {@link Parameter}s to use for initialisation
	 */
	ModuleLoaderClosure4(ModuleLoader moduleLoader, PropertiesUtil properties, String moduleName, Object key, Class impl, Parameter[] parameters) {
		super(key, impl, parameters);
		this.properties = properties;
		this.moduleName = moduleName;
		this.moduleLoader = moduleLoader;
	}
}
