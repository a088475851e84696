/*
 * Configures the "scheduler" web module by overriding AbstractWebServerModule hooks: four handler
 * paths, login at the SessionData.CHANGE_PRIV level, and static resources from the install
 * directory. ViewTasks_jsp lists a scheduler's tasks with links to RunNow.jsp, and RunNow_jsp
 * redirects back to ViewTasks.jsp. Both paths must therefore stay registered under these names.
 */
package com.melsaro.diagnostics.common.modules.scheduler;

import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.ProbeStandaloneWelcomeHelper;
import com.melsaro.diagnostics.common.modules.webserver.StandaloneWelcome;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;

public class SchedulerFacade extends AbstractWebServerModule {

  public String getComponentName() {
    return "scheduler";
  }

  public String getComponentDescription(String language) {
    IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);
    return resourceManager.getString("scheduler.component.description");
  }

  @Override
  protected Map getHandlers() {
    HashMap handlers = new HashMap();
    // The root path and /ViewOpenSchedulers.jsp each get their own ViewOpenSchedulers_jsp
    // instance, so both paths serve the same page.
    handlers.put("/", new ViewOpenSchedulers_jsp());
    handlers.put("/ViewOpenSchedulers.jsp", new ViewOpenSchedulers_jsp());
    handlers.put("/ViewTasks.jsp", new ViewTasks_jsp());
    handlers.put("/RunNow.jsp", new RunNow_jsp());
    return handlers;
  }

  protected int requiredPrivileges() {
    return SessionData.CHANGE_PRIV;
  }

  protected String getResourcePath() {
    File installDir = getModuleLoader().getInstallDir();
    if (null != installDir)
      return installDir.getPath() + "/html/standalone";
    // This returns null when the module loader reports no install directory; otherwise the path is
    // the install directory followed by /html/standalone.
    return null;
  }

  protected boolean requiresAuthentication() {
    return true;
  }

  @Override
  protected void addServlets(Server webserver) {
    // no additional servlets to add.
  }

  @Override
  protected void addResourceHandler(String resourcePath, Server webserver) {
    // no additional resources to add.
  }

  public boolean isCustomerFacing() {
    StandaloneWelcome.Helper helper = (StandaloneWelcome.Helper)(getModuleLoader().getComponentInstanceOfType(StandaloneWelcome.Helper.class));
    // A missing helper fails the instanceof test, so in that case the module reports itself as not
    // customer facing.
    if (helper instanceof ProbeStandaloneWelcomeHelper) {
      return true;
    }
    return false;
  }
}
