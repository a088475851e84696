/*
 * Implements the loader hook by handing creation of a file-backed properties object, with its
 * listener, to DynamicPropertiesUtil.
 */
package com.melsaro.diagnostics.common.util;

import java.io.File;
import java.io.IOException;

public class ModuleLoaderHook implements IModuleLoaderHook
{
	public DiagProperties createDynamicPropertiesUtil(
			File file, final PropertiesUtil.NonDefaultListener listener) throws IOException
	{
		return DynamicPropertiesUtil.createDynamicPropertiesUtil(file, listener);
	}
}
