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
 * PicoContainer ComponentAdapter object for Module objects.
 */
class ModuleLoaderClosure3 extends ConstructorInjectionComponentAdapter {
	private final ModuleLoader moduleLoader;
	private final PropertiesUtil properties;
	private final String moduleName;
	private final String className;

	/**
	 * Defines default parameter types that can be injected into Module objects.
	 */
	protected Parameter[] createDefaultParameters(Class[] parameters) {
		// Starts from the container's defaults and overrides only PropertiesUtil and ModuleLoader
		// slots; all other parameters keep normal resolution.
		Parameter[] p = super.createDefaultParameters(parameters);
		for (int i=0; i < parameters.length; ++i) {
			// isAssignableFrom matches any parameter typed as PropertiesUtil or a supertype of it,
			// so an Object parameter also receives the properties.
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
		// Name and properties are applied after construction, so the module's constructor cannot
		// rely on getName or getModuleProperties.
		Object o = super.getComponentInstance(container);
		if (o instanceof IModule) {
			IModule module = (IModule) o;
			module.setName(moduleName, moduleLoader);
			// setModuleProperties clones, so each module gets its own copy even when the adapter
			// is reused.
			module.setModuleProperties(properties); // pass along the properties
		}
		else if(o == null) {
			// Any non-module or null result is rejected, so only IModule instances are ever
			// registered through this adapter.
			throw new IllegalArgumentException("Unable to create an instance of " + className);
		}
		else {
			throw new IllegalArgumentException(className + " is not an instance of IModule.");
		}
		return o;
	}

	/**
	 * Creates a new ComponentAdapter for Module objects
	 * @param key the search key for this implementation
	 * @param impl the concrete implementation
	 * @param parameters the {@link Parameter}s to use for initialisation
	 */
	ModuleLoaderClosure3(ModuleLoader moduleLoader, PropertiesUtil properties, String moduleName,  String className, Object key, Class impl, Parameter[] parameters) {
		super(key, impl, parameters);
		this.properties = properties;
		this.moduleName = moduleName;
		this.className = className;
		this.moduleLoader = moduleLoader;
	}
}
