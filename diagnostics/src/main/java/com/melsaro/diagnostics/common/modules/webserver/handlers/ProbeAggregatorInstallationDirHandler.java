/*
 * Serves web resources from the parent of the module loader's installation directory, or returns
 * null when that directory is unknown.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import java.io.File;

public class ProbeAggregatorInstallationDirHandler extends InstallationDirHandler
{
	@Override
	protected String getResourcePath() {

		File installDir =  getModuleLoader().getInstallDir();
		if(null != installDir)
		{		
		return installDir.getPath()+"/..";
		}
		return null;
	}
}
