package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.AvailableFunctions;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Web module that registers one handler per available function and passes a changed data source on
 * to them. It is the probe's form of the common profiler module, so the web server sets it up as
 * one: every function of {@link AvailableFunctions} is served under /profiler.
 */
public class AppCriticWebServerModule extends com.melsaro.diagnostics.common.profiler.AppCriticWebServerModule {
    protected IAppCriticData appCriticData = null;
    private Collection handlerList = null;

    public AppCriticWebServerModule() {
    }

    public void setProfileSource(IAppCriticData source) {
        appCriticData = source;

        // handlerList stays null until getHandlers runs, so a source set earlier reaches only
        // handlers built later.
        if (null != handlerList) {
            for (Iterator i = handlerList.iterator(); i.hasNext();) {
                Object handler = i.next();
                if (handler instanceof AbstractHttpRequestHandler) {
                    AbstractHttpRequestHandler ahrh = (AbstractHttpRequestHandler) handler;
                    ahrh.setProfileSource(appCriticData);
                }
            }
        }
    }

    public String getComponentName() {
        return "profiler";
    }

    public String getComponentDescription(String language) {
        return "<a href=\"http://www.acme.example/us/products/diagnostics/\">Acme Diagnostics Profiler</a> - low-overhead profiling for J2EE.";
    }

    /**
     * Builds new handlers on each call, and handlerList then follows only the latest set.
     */
    public Map getHandlers() {
        HashMap handlers = new HashMap();
        AvailableFunctions.Function[] functions = AvailableFunctions.getAll();
        for (int i = 0; i < functions.length; i++) {
            handlers.put(functions[i].getPath(), functions[i].getHttpRequestHandler(appCriticData, this));
        }
        handlerList = handlers.values();
        return handlers;
    }

    public String getResourcePath() {
        String installDir = getModuleLoader().getInstallDir().getPath();
        // A null install path gives no resource path.
        if (null != installDir) {
            return installDir + "/html/appcritic";
        } else {
            return null;
        }
    }

    protected int requiredPrivileges() {
        return SessionData.VIEW_PRIV;
    }

    protected boolean requiresAuthentication() {
        return true;
    }

}
