/*
 * Serves the installation directory over HTTP as the files component and declares that it needs
 * authentication and CHANGE_PRIV. initialize collects every ISpecialFileHandler component from the
 * loader before the base initialization runs. createResourceHandler keys those handlers by the
 * canonical path of each file they list. Its resource handler allows ranges, directory listings
 * and the methods GET, POST, HEAD, DELETE, OPTIONS, MOVE and PUT.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.SynchronizedPicoContainer;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;

public class InstallationDirHandler extends AbstractWebServerModule {
    public static final String COMPONENT = "files";
    private List specialHandlers;
    /**
     * Class of the special handler interface, resolved by name on first use and then cached.
     */
    private static Class specialFileHandlerClass;

    public void initialize(IModule module) {
        final ModuleLoader loader = module.getModuleLoader();
        // The handler list is filled before super.initialize, so any later getSpecialFileMap call
        // finds it set.
        specialHandlers = ((SynchronizedPicoContainer) loader).getComponentInstancesOfType(specialFileHandlerClass != null ? specialFileHandlerClass : (specialFileHandlerClass = classForName("com.melsaro.diagnostics.common.modules.webserver.handlers.ISpecialFileHandler")));
        super.initialize(module);
    }

    public String getComponentName() {
        return COMPONENT;
    }
    protected boolean requiresAuthentication() {
        return true;
    }
    protected int requiredPrivileges() {
        return SessionData.CHANGE_PRIV;
    }
    public ContextHandlerCollection getComponentContext() {
        // Jetty's ResourceHandler keeps no file cache, so files are always read afresh.
        return super.getComponentContext();
    }
    /**
     * Returns null when the loader has no install directory.
     */
    protected String getResourcePath() {
        final File installDir = getModuleLoader().getInstallDir();
        if(null != installDir) {
            return installDir.getPath();
        } else {
            return null;
        }
    }
    protected Map getHandlers() {
        return new HashMap();
    }
    /**
     * Keys are canonical files, so two spellings of one path share an entry, and when two handlers
     * list the same file the later one wins. A file whose canonical form cannot be found is logged
     * and skipped.
     */
    protected Map getSpecialFileMap() {
        Map specialMap = new HashMap();
        Iterator h = specialHandlers.iterator();
        while(h.hasNext()) {
            ISpecialFileHandler handler = (ISpecialFileHandler) h.next();
            File[] paths = handler.getSpecialFiles();
            for(int i = 0; i < paths.length; i++) {
                try {
                    specialMap.put(paths[i].getCanonicalFile(), handler);
                } catch(IOException ioe) {
                    Loggers.WEBSERVER.warning(new StringBuffer("Failed to determine canonical File for: ").append(paths[i]).toString(), ioe);
                }
            }
        }
        return specialMap;
    }
    protected ResourceHandler createResourceHandler() {
        RelativeResourceHandler rh = new UploadableResourceHandler(getSpecialFileMap(), getResourcePath());
        rh.setAcceptRanges(true);
        rh.setDirAllowed(true);
        rh.setAllowedMethods(new String[] { "GET", "POST", "HEAD", "DELETE", "OPTIONS", "MOVE", "PUT" });
        return rh;
    }
    /**
     * Turns a missing class into NoClassDefFoundError so callers need not handle a checked
     * exception.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
