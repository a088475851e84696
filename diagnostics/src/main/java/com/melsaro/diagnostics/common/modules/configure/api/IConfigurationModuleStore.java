/*
 * Configuration store that can also load a configuration module by its name.
 */
package com.melsaro.diagnostics.common.modules.configure.api;

public interface IConfigurationModuleStore extends IConfigurationStore {
	IConfigurationModule loadConfigurationModule(String moduleName);
}
