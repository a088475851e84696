/*
 * Exposes profiler HTTP handlers as a web server module: each AvailableFunctions entry becomes a
 * path-to-handler mapping built from the current appCriticData and this module. getHandlers uses
 * the server function set and getHandlersForProbe the full set. Both remember the last built
 * handlers, so setProfileSource can pass a new data source to those that implement
 * IProfilerHttpRequestHandler. Access requires authentication with the view privilege.
 */
package com.melsaro.diagnostics.common.profiler;

import com.melsaro.diagnostics.common.io.profiler.AvailableFunctions;
import com.melsaro.diagnostics.common.io.profiler.IAppCriticData;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.handler.AbstractHandler;

public class AppCriticWebServerModule extends AbstractWebServerModule {

    protected IAppCriticData appCriticData = null;
    private Collection<AbstractHandler> handlerList = null;

    @Deprecated
    public void setProfileSource(IAppCriticData profileSource){
        // The field is set first so handlers built later also receive the new source; handlers
        // already built are updated only if they implement the interface.
        this.appCriticData = profileSource;
        if (null != handlerList) {
            for (AbstractHandler handler : handlerList) {
                if (handler instanceof IProfilerHttpRequestHandler) {
                    ((IProfilerHttpRequestHandler)handler).setProfileSource(appCriticData);
                }
            }
        }
    }

    @Override
    public String getComponentName() {
        return "profiler";
    }

    @Override
    public String getComponentDescription(String language) {
        return null;
    }

    @Override
    public Map<String, AbstractHandler> getHandlers() {
        return getHandlersForFunctions(AvailableFunctions.getServerFunctions());
    }

    /**
     * Handlers for all available functions, used for the probe
     * @return Handlers
     */
    public Map<String, AbstractHandler> getHandlersForProbe() {
        return getHandlersForFunctions(AvailableFunctions.getAll());
    }

    /**
     * Helper method to construct new handlers
     * @param functions List of functions
     * @return Map of handlers key=path, value=handler
     */
    private Map<String, AbstractHandler> getHandlersForFunctions(final AvailableFunctions.Function[] functions) {
        Map<String, AbstractHandler> handlers = new HashMap<>();
        for (AvailableFunctions.Function function : functions) {
            handlers.put(function.getPath(), function.getHttpRequestHandler(appCriticData, this));
        }
        // handlerList keeps the values of only the most recent map, so after getHandlers and then
        // getHandlersForProbe, setProfileSource reaches just the probe handlers.
        handlerList = handlers.values();
        return handlers;
    }

    @Override
    public String getResourcePath() {
        String installDir = getModuleLoader().getInstallDir().getPath();
        // Without an install directory path there is no resource location, so null is returned.
        if (null != installDir){
            return installDir + "/html/appcritic";
        }
        return null;
    }

    @Override
    protected int requiredPrivileges() {
        return SessionData.VIEW_PRIV;
    }

    @Override
    protected boolean requiresAuthentication() {
        return true;
    }
}
