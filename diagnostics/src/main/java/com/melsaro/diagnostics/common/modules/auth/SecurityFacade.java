/*
 * Defines the "security" web module, which needs an authenticated session with at least
 * SessionData.VIEW_PRIV. It takes its static resource path from the loader's install directory.
 * Its URL routes are added in setupHandlers, and getHandlers returns null. When the web server
 * calls setupHandlers, the superclass setup runs first, then each user-admin servlet and page
 * handler is mapped to its own path.
 */
package com.melsaro.diagnostics.common.modules.auth;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.JettyWebServer;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.File;
import java.util.Map;

import org.eclipse.jetty.server.Server;

public class SecurityFacade extends AbstractWebServerModule {

  /**
   * Creates a new SecurityFacade
   */
  public SecurityFacade() {
  }

  /** {@inheritDoc} */  
  public void postInitialize(IModule loader) {
    super.postInitialize(loader);
  }

  /** {@inheritDoc} */
  public String getComponentName() {
    return "security";
  }

  /** {@inheritDoc} */
  public String getComponentDescription(String language) {
    // The description is looked up in the ResourceManager bundle tied to ResourceManagerKey for
    // the requested language, under the key "security.module.description".
    IResourceManager resourceManager = ResourceManager.getResourceManager(
      ResourceManagerKey.class,language);
    return resourceManager.getString("security.module.description");
  }

  /** {@inheritDoc} */
  protected String getResourcePath() {
    // An install directory of /opt/diag gives "/opt/diag/html/standalone". Without an install
    // directory the method returns null rather than a relative path.
    File installDir = getModuleLoader().getInstallDir();

    if(null != installDir) {
      return installDir.getPath() + "/html/standalone";
    }
    else {
      return null;
    }
  }

  /** {@inheritDoc} */
  protected Map getHandlers() {
      return null;
  }

  /** {@inheritDoc} */
  protected int requiredPrivileges() {
      // The view privilege is the least needed to reach this module; EditPermissions_jsp also
      // checks for the "change" role.
      return SessionData.VIEW_PRIV;
  }

  /** {@inheritDoc} */
  protected boolean requiresAuthentication() {
      return true;
  }

  /** {@inheritDoc} */
  protected void setupHandlers(JettyWebServer module, Server webserver) {
    // The superclass setup runs before these mappings. The two servlets are registered by Class
    // object, and the page handlers by fully qualified class name string.
    super.setupHandlers(module, webserver);
    
    addServlet(webserver, "/", UserAdminServlet.class, null);
    addServlet(webserver, "/processUserAdmin", UserAdminProcessingServlet.class, null);
    addServlet(webserver, "/UserAdmin.jsp", "com.melsaro.diagnostics.common.modules.auth.UserAdmin_jsp", null);
    addServlet(webserver, "/ReturnToMainMenu.jsp", "com.melsaro.diagnostics.common.modules.auth.ReturnToMainMenu_jsp", null);
    addServlet(webserver, "/Permissions.jsp", "com.melsaro.diagnostics.common.modules.auth.Permissions_jsp", null);
    addServlet(webserver, "/EditPermissions.jsp", "com.melsaro.diagnostics.common.modules.auth.EditPermissions_jsp", null);
    addServlet(webserver, "/EncryptPassword.jsp", "com.melsaro.diagnostics.common.modules.auth.EncryptPassword_jsp", null);
    
  }

  /** {@inheritDoc} */
  protected void addResourceHandler(String resourcePath, Server webserver) {
  }
}
