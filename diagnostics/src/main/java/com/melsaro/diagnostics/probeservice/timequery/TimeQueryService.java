/*
 * Publishes the time-query handler to the web server module under "/TimeQuery" for the component
 * "supermediator". The handler is built once in the constructor, and each getHandlers call returns
 * a fresh map holding that same instance. The module reports that no authentication is required
 * and gives SYSTEM_PRIV as its privilege level.
 */
package com.melsaro.diagnostics.probeservice.timequery;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.collections.tinymaps.TinyMapAsMap;

import java.util.Map;

import org.eclipse.jetty.server.handler.AbstractHandler;

public class TimeQueryService extends AbstractWebServerModule {

    private static final String COMPONENT = "supermediator";
    private static final String TIME_QUERY_PATH = "/TimeQuery";

    private final TimeQueryHandler timeQueryHandler;

    @PicoConstructor
    public TimeQueryService() {
        super();
        this.timeQueryHandler = new TimeQueryHandler();
    }


    public String getComponentName() {
        return COMPONENT;
    }

    @Override
    protected Map<String, AbstractHandler> getHandlers() {
        Map<String, AbstractHandler> handlers = new TinyMapAsMap<String, AbstractHandler>(2);
        // This is the only path mapped, so any other request path gets no handler from this
        // module.
        handlers.put(TIME_QUERY_PATH, timeQueryHandler);

        return handlers;
    }

    @Override
    protected boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected int requiredPrivileges() {
        return SessionData.SYSTEM_PRIV;
    }

}
