package com.melsaro.diagnostics.common.logging.module;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.util.DiagProperties;

/**
 * Implementations are called before the logger handler is chosen. Any change made to the
 * properties therefore also decides which handler is built.
 */
public interface ILoggingPropertiesOverride {
	
	/**
	 * Gives the opportunity to override the logging properties that were read from the module config.
	 * @param module - the module with these properties.
	 * @param properties - the instance to override.  This will change the state of the module itself.
	 */
	public void overrideProperties(IModule module, DiagProperties properties);

}
