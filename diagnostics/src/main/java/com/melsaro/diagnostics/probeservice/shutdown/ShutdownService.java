package com.melsaro.diagnostics.probeservice.shutdown;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.IShutdownRequestHandler;
import com.melsaro.diagnostics.common.modules.webserver.handlers.UnsecuredShutdownHandler;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.tinymaps.TinyMapAsMap;

import java.util.Map;

import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Web server module that exposes the process's shutdown handler under the "gracefulshutdown"
 * component: a request to /gracefulshutdown/ from this host shuts the process down
 * ("?force=true" without waiting).
 */
public class ShutdownService extends AbstractWebServerModule {

    private static final String COMPONENT = "gracefulshutdown";

    private final UnsecuredShutdownHandler shutdownHandler;

    @PicoConstructor
    public ShutdownService(IShutdownRequestHandler process, PropertiesUtil properties) {
        super();
        this.shutdownHandler = new UnsecuredShutdownHandler(process, properties);
    }

    public String getComponentName() {
        return COMPONENT;
    }

    @Override
    protected Map<String, AbstractHandler> getHandlers() {
        Map<String, AbstractHandler> handlers = new TinyMapAsMap<String, AbstractHandler>(2);
        handlers.put("/", shutdownHandler);
        return handlers;
    }

    @Override
    protected boolean requiresAuthentication() {
        // The handler itself only answers requests from this host.
        return false;
    }

    @Override
    protected int requiredPrivileges() {
        return SessionData.NO_PRIV;
    }
}
