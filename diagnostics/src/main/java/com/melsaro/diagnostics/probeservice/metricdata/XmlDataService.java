/*
 * Web server module that exposes the metrics XML handler at the root path "/" under the component
 * name metricdata. Each getHandlers call creates a new XmlDataHandler with its own
 * ProbeXmlDataReader built from the loader, while the OnlineCacheAdapter is shared between them.
 */
package com.melsaro.diagnostics.probeservice.metricdata;

import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.xml.ProbeXmlDataReader;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.probeservice.OnlineCacheAdapter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.handler.AbstractHandler;

public class XmlDataService extends AbstractWebServerModule {

    /**
     * Returned by getComponentName as this module's component name.
     */
    private static final String COMPONENT = "metricdata";

    @PicoReference
    private final ModuleLoader loader;

    @PicoReference
    private final OnlineCacheAdapter onlineCache;

    public XmlDataService(ModuleLoader loader, OnlineCacheAdapter onlineCache) {
        this.loader = loader;
        this.onlineCache = onlineCache;
    }

    protected Map<String , AbstractHandler> getHandlers() {
        HashMap<String, AbstractHandler> map = new HashMap<>();
        IModule module = getModule();
        // Because the reader is created here, it gets exactly one listener, the handler that
        // registers itself in its own constructor.
        map.put("/", new XmlDataHandler(module, new ProbeXmlDataReader(loader), onlineCache));
        return map;
    }

    public String getComponentName() {
        return COMPONENT;
    }

    /**
     * Callers need the system privilege (SYSTEM_PRIV), and authentication is required before a
     * metrics post reaches the handler.
     */
    protected int requiredPrivileges() {
        return SessionData.SYSTEM_PRIV;
    }

    /**
     * Returning true means requests are authenticated before the handler sees a post.
     */
    protected boolean requiresAuthentication() {
        return true;
    }
}
