package com.melsaro.diagnostics.common.loader;

import mercury.picocontainer.ComponentAdapter;
import mercury.picocontainer.defaults.DecoratingComponentAdapter;

/**
 * ComponentAdapter object for naming child ComponentAdapter objects.
 */
class ModuleLoaderClosure5 extends DecoratingComponentAdapter {
	private final ModuleLoader moduleLoader;
	private final String moduleName;
	private final String objectName;

	/**
	 * Retrieves the key that identifies the component.
	 * @return the component key
	 */
	public Object getComponentKey() {
        // The key is rebuilt as "module/object" on every call, e.g. module "db" and object "pool"
        // give "db/pool"; it must match the full-name form used for lookups.
        return new StringBuffer().append(moduleName).append("/").append(objectName).toString();
	}

	/**
	 * Creates a new DecoratingComponentAdapter wrapper that gives names to child ComponentAdapter objects.
	 * @param adapter the ComponentAdapter to delegate to
	 */
	ModuleLoaderClosure5(ModuleLoader moduleLoader, String moduleName, String objectName, ComponentAdapter adapter) {
		// All other behaviour is delegated to the wrapped adapter; only the key changes.
		super(adapter);
		this.moduleName = moduleName;
		this.objectName = objectName;
		this.moduleLoader = moduleLoader;
	}
}
