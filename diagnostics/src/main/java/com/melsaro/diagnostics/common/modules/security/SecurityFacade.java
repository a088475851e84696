/*
 * Builds the "security" web-server module, which serves user-administration pages behind
 * authentication with the view privilege. After initialization it looks up a PasswordFileManager
 * component through the module loader. When the web server is set up, it maps four servlet classes
 * onto paths. It computes a resource path under the install directory, but its resource handler
 * adds nothing.
 */
package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.JettyWebServer;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.io.File;
import java.util.Map;

import org.eclipse.jetty.server.Server;

public class SecurityFacade extends AbstractWebServerModule {
	private PasswordFileManager passFileMan;

    /**
     * @see IModule#postInitialize(IModule)
     */
    public void postInitialize(IModule module) {
        super.postInitialize(module);
        // Runs after the superclass's post-initialization, then fetches the component by class
        // from the module loader and casts it.
        passFileMan = (PasswordFileManager)getModuleLoader().getComponentInstanceOfType(ClassLiteral.getClass("com/melsaro/diagnostics/common/modules/security/PasswordFileManager"));
    }
    
    public String getComponentName() {
        return "security";
    }

    public String getComponentDescription(String language) {
        // The description text comes from a resource bundle picked by the caller's language.
        IResourceManager resourceManager = ResourceManager.getResourceManager(ClassLiteral.getClass("com/melsaro/diagnostics/common/util/resource/ResourceManagerKey"), language);
        return resourceManager.getString("security.module.description");
    }
    public boolean isCustomerFacing() { return true; }

    protected String getResourcePath() {
        File installDir = getModuleLoader().getInstallDir();
        // Without an install directory there is no resource path, so null is returned; an install
        // directory of /opt/app gives /opt/app/html/standalone.
        if (null != installDir)
            return installDir.getPath() + "/html/standalone";
        else
            return null;
    }

    protected Map getHandlers() {
        return null;
    }

    protected int requiredPrivileges() {
        return SessionData.VIEW_PRIV;
    }

    protected boolean requiresAuthentication() {
        return true;
    }

    protected void setupHandlers(JettyWebServer module, Server webserver) {
        // Superclass setup runs first, then the servlets are mapped by class name, with the root
        // path going to the user-admin servlet.
        super.setupHandlers( module, webserver);
        // see super class for description of params, we just add servlets
        super.addServlet(webserver, "/", "com.melsaro.diagnostics.common.modules.security.UserAdminServlet", null);
        super.addServlet(webserver, "/processUserAdmin", "com.melsaro.diagnostics.common.modules.security.UserAdminProcessingServlet", null);
        super.addServlet(webserver, "/UserAdmin.jsp", "com.melsaro.diagnostics.common.modules.security.UserAdmin_jsp", null);
        super.addServlet(webserver, "/ReturnToMainMenu.jsp", "com.melsaro.diagnostics.common.modules.security.ReturnToMainMenu_jsp", null);
    }

    /**
     * Overridden as a no-op: no resource handler is added
     */
    protected void addResourceHandler(String resourcePath, Server webserver) {
    }

}
