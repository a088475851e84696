/*
 * Web server module that exposes the query component: its name, its localized description, a
 * resource directory under the install directory and one request handler. Requests to it require
 * authentication, but the required privilege level is NO_PRIV.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.handler.AbstractHandler;

public class QueryService extends AbstractWebServerModule {

	private static final String COMPONENT = "query";

	@Override
	public String getComponentName() {
		return COMPONENT;
	}

	@Override
	public boolean isCustomerFacing() {
		return true;
	}

	@Override
	public String getComponentDescription(final String language) {
		IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);
		return resourceManager.getString("query.component.description");
	}

  @Override
  protected String getResourcePath() {
    // Without an install directory no resource path is given, and null is returned.
    File installDir = getModuleLoader().getInstallDir();
    if (null != installDir) {
      // load resource from file system
      return installDir.getPath()+"/html/query";
    } else {
      return null;
    }
  }
	
	@Override
	protected Map getHandlers() {
		Map<String, AbstractHandler> handlers = new HashMap<String, AbstractHandler>();
		// The QueryHandler comes from this module's objects and is registered under the key "/" as
		// the only handler.
		QueryHandler queryHandler = getModuleObject(QueryHandler.class);
		handlers.put("/", queryHandler);
		return handlers;
	}

	@Override
	protected int requiredPrivileges() {
    // Authenticated sessions need no particular privilege to reach this component.
    return SessionData.NO_PRIV;
	}
	@Override
	protected boolean requiresAuthentication() {
		return true;
	}
	
}
