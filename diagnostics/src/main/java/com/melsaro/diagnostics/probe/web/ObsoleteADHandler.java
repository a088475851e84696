/*
 * Answers the older query-string style of AD request on the root path, and does so only when
 * enterprise mode is enabled. The request's id and action parameters choose the work. With no
 * action, a known id is served by ProbeState directly; with an action, start and stop are
 * forwarded to the static ADMediatorControl methods, which need ProbeState to have registered its
 * handlers first. A request with an id ends in one text response, except for the current-time
 * case.
 */
package com.melsaro.diagnostics.probe.web;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.net.probe.IProbe;
import com.melsaro.diagnostics.probe.IMainModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ObsoleteADHandler extends AbstractWebServerModule {
    
    /**
     * Used only to answer the current-time request id.
     */
    private final ProbeState probeState;
    private final IMainModule mainModule;
    
    
    /**
     * Constructor
     * @param probeState current probe state
     * @param mainModule the main module.
     */
    public ObsoleteADHandler(ProbeState probeState, IMainModule mainModule) {
        this.probeState = probeState;
        this.mainModule = mainModule;
    }

    
    @Override
    public String getComponentName() {
        return "";
    }
    
    
    @Override
    public String getComponentDescription() {
        return "";
    }

    @Override
    protected int requiredPrivileges() {
        return SessionData.NO_PRIV;
    }

    @Override
    protected boolean requiresAuthentication() {
        return true;
    }
    
    
    /**
     * Returns an empty map when enterprise mode is off, so this module serves no path in that
     * case.
     */
    @Override
    public Map getHandlers() {
        
        HashMap handlers = new HashMap();
        
        if (mainModule.enterpriseEnabled()) {
            handlers.put("/", new OldADHandler());
        }
        
        return handlers;
    }

    
    @Override
    public String getResourcePath() {
        return null;
    }
    
    
    private class OldADHandler extends AbstractHandler {

        @Override
        public void handle(String pathInContext, Request baseRequest, HttpServletRequest request,
                HttpServletResponse response) throws IOException, ServletException {
            
            String requestId = request.getParameter("id");
            String action = request.getParameter("action");
            // A request without an id gets no response body from this handler.
            if (null == requestId) {
                return;
            }
            
            LoggerManager.debug("com.melsaro.opal.capture.web","ObsoleteADHandler: id=" + requestId + ", action=" + action);
            
            String message = null;
            int id = -1;
            try {
                // The id is parsed before the action is examined, so a non-numeric id fails even
                // when a valid action is given; for example, id=x&action=stopcapture returns
                // "invalid request id: x".
                id = Integer.parseInt(requestId);
                if (null == action) {
                    switch (id) {
                        case IProbe.CURRENT_TIME_ID:
                            // handleCurrentTime writes its own response, so returning here skips
                            // the text response below.
                            probeState.handleCurrentTime(baseRequest, response);
                            return;
                        default:    
                            message = "Unhandled request id: " + requestId;
                    }
                }//if
                else {
                    // Action names are matched case-sensitively, and any other value is reported
                    // back as unknown.
                    if (action.equals("startcapture")) {
                        message = ADMediatorControl.handleStartRun(request);
                    }
                    else if (action.equals("stopcapture")) {
                        message = ADMediatorControl.handleStopRun(request);
                    }                
                    else {
                        message = "Unknown request action: " + action;
                    }
                }
            }//try
            catch (NumberFormatException nfe) {
                message = "invalid request id: " + requestId;
                LoggerManager.warning("com.melsaro.opal.capture.web", message);
            }//catch
            
            sendTextResponse(message, baseRequest, response);
        }//handle()
        
    }//OldADHandler
}
