/*
 * Web server module that publishes PermissionsForwardHandler under the "webPasswordAuth" component
 * and maps the "/permissions" path to it. The handler is built once in the constructor from the
 * injected ProbeAggregatorServerCommunication and then reused for every request. The module
 * reports that no authentication is required, while still declaring SYSTEM_PRIV as the required
 * privilege.
 */
package com.melsaro.diagnostics.probeservice.permissions;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.collections.tinymaps.TinyMapAsMap;
import com.melsaro.diagnostics.probeservice.ProbeAggregatorServerCommunication;

import java.util.Map;

import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * 
 * The job of this web server module is to forward the probe's permissions requests to the remote mediator
 * obtained from <code>ProbeAggregatorServerCommunication</code>.
 * <p>Since this is just a forwarding service, it does not require authentication itself.
 *
 */
public class PermissionsForwardService extends AbstractWebServerModule {
    
    /**
     * Doubles as the component name and as the handler's path prefix, which becomes
     * "/webPasswordAuth".
     */
    private static final String COMPONENT = "webPasswordAuth";
    
    private static final String PERMISSIONS_PATH = "/permissions";
    
    
    @PicoReference
    private final ProbeAggregatorServerCommunication serverComm;
    private final PermissionsForwardHandler permHandler;
    
    
    @PicoConstructor
    public PermissionsForwardService(ProbeAggregatorServerCommunication serverComm) {
        // The handler keeps this same communication object and asks it for the mediator on each
        // request.
        this.serverComm = serverComm;
        this.permHandler = new PermissionsForwardHandler(this.serverComm, COMPONENT); 
    }


    @Override
    public String getComponentName() {
        return COMPONENT;
    }


    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, AbstractHandler> getHandlers() {
        // The capacity of 2 leaves room beyond the single entry that is put.
        Map<String, AbstractHandler> handlers = new TinyMapAsMap(2);
        // Requests on "/permissions" are routed to the one handler instance created in the
        // constructor.
        handlers.put(PERMISSIONS_PATH, permHandler);
        return handlers;
    }
    

    @Override
    protected boolean requiresAuthentication() {
        // Returning false means no authentication is demanded here; the request is still forwarded
        // to the mediator.
        return false;
    }
    

    @Override
    protected int requiredPrivileges() {
        // Reported even though requiresAuthentication returns false.
        return SessionData.SYSTEM_PRIV;
    }
    

}
