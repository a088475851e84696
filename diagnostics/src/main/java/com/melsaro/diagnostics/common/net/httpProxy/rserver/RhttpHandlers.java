package com.melsaro.diagnostics.common.net.httpProxy.rserver;

import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.JettyWebServer;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;

public class RhttpHandlers extends AbstractWebServerModule {
    private final IncomingPollHandler incoming;
    private final OutgoingRequestHandler outgoing;
    private final ReplyHandler reply;
    private final CurrentStatusHandler currentStatus;

    public RhttpHandlers(IncomingPollHandler incoming, OutgoingRequestHandler outgoing, ReplyHandler reply, CurrentStatusHandler currentStatus) {
        this.incoming = incoming;
        this.outgoing = outgoing;
        this.reply = reply;
        this.currentStatus = currentStatus;
    }

    public String getComponentName() {
        return "rhttp";
    }

    public String getComponentDescription(String language) {
        IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);
        return resourceManager.getString("rhttp.component.description");
    }

    protected void setupHandlers(JettyWebServer module, Server webserver) {
        super.setupHandlers(module, webserver);

        HandlerList handlerCollection = (HandlerList) webserver.getHandler();

        //The outgoing request handler is added directly to the server's handler list.
        handlerCollection.addHandler(outgoing);
    }

    protected Map getHandlers() {
        Map<String, AbstractHandler> map = new HashMap<String, AbstractHandler>();

        map.put("/in", incoming);
        map.put("/reply", reply);

        //This provides an overview of the main items in use
        map.put("/", currentStatus);

        return map;
    }

    protected int requiredPrivileges() {
        return SessionData.SYSTEM_PRIV;
    }

    /**
     * Connections to rhttp must be authenticated.
     */
    @Override
    protected boolean requiresAuthentication() {
        return true;
    }

    public OutgoingRequestHandler getOutgoing() {
        return outgoing;
    }
}
