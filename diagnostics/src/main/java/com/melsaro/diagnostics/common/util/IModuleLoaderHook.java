package com.melsaro.diagnostics.common.util;

import java.io.File;
import java.io.IOException;

/**
 * This hook lets a module loader supply the DiagProperties implementation used for dynamic
 * property files.
 */
public interface IModuleLoaderHook {
	/**
	 * This method provides a DiagProperties object loaded from "file". The dynamicListener passed as parameter is
	 * attached to the created DiagProperties.
	 */
	public DiagProperties createDynamicPropertiesUtil(File file, PropertiesUtil.NonDefaultListener dynamicListener) throws IOException;
	
}
