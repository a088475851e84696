/*
 * Serves the start and stop capture requests sent by the AD mediator. ProbeState.getHandlers calls
 * addHandlers, which stores the ProbeState in the shared static field and, in enterprise mode,
 * registers one handler per path. Those handlers check for POST and pass the request to the static
 * handleStartRun or handleStopRun, and the text those methods return is written back as the
 * response. Both static methods read the static state, so addHandlers must run before any request
 * reaches them, including the calls made from ObsoleteADHandler.
 */
package com.melsaro.diagnostics.probe.web;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.enterprise.IServerCommunication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * This class handles HTTP requests coming from the AD server (i.e. mediator).
 *
 */
public abstract class ADMediatorControl extends AbstractHandler {
    

    /**
     * Shared by both handlers and by outside callers of the static methods; each addHandlers call
     * overwrites it, so the most recent ProbeState is the one used.
     */
    protected static ProbeState state;
    
    
    /**
     * The map is filled in place; when enterprise mode is off nothing is added, but the state is
     * still stored.
     */
    public static void addHandlers(Map handlers, ProbeState theState) {
        
        state = theState;
        IMainModule mainModule = state.getMainModule();
        mainModule.getModuleProperties();
        if (mainModule.enterpriseEnabled()) {
            // start and stop are the only mediator requests we support
            handlers.put("/startrun", new ADStartRunHandler());
            handlers.put("/stoprun", new ADStopRunHandler());
        }
    }
    
    
    /**
     * Handle a start capture request coming from the AD server (i.e. the mediator).
     */
    public static String handleStartRun(HttpServletRequest request) {
        
        // A null OID means the probe has not registered with a server, so the run is refused
        // before the request body is read.
        IServerCommunication server = state.getServerCommunication();
        String serverOID = server.getServerOID();
        
        if (null == serverOID) {
            String message = "start capture failed: not registered with any server.";
            LoggerManager.severe("com.melsaro.opal.capture.web", message);
            return message;
        }
        
        LoggerManager.debug("com.melsaro.opal.capture.web","ADMediatorControl: startRun");
            
        // Read the protocol version; an unparsable value is treated as version 5
        int protocolVersion = 1;
        // With no protocolversion parameter the default of 1 stays, so only the run id line is
        // read below.
        String protocolVersionString = request.getParameter("protocolversion");
        if (protocolVersionString != null) {
            try {                
                protocolVersion = Integer.parseInt(protocolVersionString);
            } catch (NumberFormatException nfe) {
                protocolVersion = 5;
            }
        }
        try {
            // Now read the rest of the args
            Reader input =  new InputStreamReader(request.getInputStream());
            BufferedReader reader = new BufferedReader(input);
            // The body is read line by line: the first line is the run id, and from version 2 the
            // second line is the color percentage. A missing or non-numeric second line makes
            // parseInt throw, and the catch below turns that into a failure message.
            String newRunId = reader.readLine();
            LoggerManager.info("com.melsaro.opal.capture.web", "Received Start for run [" + newRunId + "]");
            // Server color percentage is sent with protocol version 2 and up.
            int serverRequestColorPercent = 0;
            if (protocolVersion >= 2) {
                serverRequestColorPercent = Integer.parseInt(reader.readLine());
            }

            state.getControl().startADRun(newRunId,serverRequestColorPercent);
            StringBuffer response = new StringBuffer("success"); // Format changed for version 5
            // Example: protocolversion=5 gives "success", a newline and the server OID, while an
            // absent parameter (version 1) gives just "success".
            if (protocolVersion >= 5) {
                String oid = server.getServerOID();
                response.append("\n" + oid);
            }       
            
            return response.toString(); 
                
        }
        catch (Throwable t) {
            // Any failure from reading the body, parsing the percentage or starting the run ends
            // here, so the caller gets a text message rather than an exception.
            String message = "start capture failed: " + t.getMessage();
            LoggerManager.severe("com.melsaro.opal.capture.web", message);
            return message;
        }
    }
    
    
    /**
     * Handle a stop capture request coming from the AD server (i.e. the mediator).
     */
    public static String handleStopRun(HttpServletRequest request) {
        
        // Unlike the start path, stopping neither checks server registration nor reads the request
        // body.
        LoggerManager.info("com.melsaro.opal.capture.web", "Received stop run");
        state.getControl().stopADRun();
        return "success";
    }
        
    
    /**
     * Handler for start run requests.
     */
    private static class ADStartRunHandler extends ADMediatorControl {

        /**
         * A non-POST request gets an error message instead of starting a run; in both cases a text
         * response is sent.
         */
        @Override
        public void handle(String pathInContext, Request baseRequest, HttpServletRequest request,
                HttpServletResponse response) throws IOException, ServletException {
            String message;
            if (!request.getMethod().equals("POST")) {
                message = "Invalid non-POST request for startRun";
            }
            else {
                message = handleStartRun(request);
            }
            AbstractWebServerModule.sendTextResponse(message, baseRequest, response);
        }
    }
    
    
    /**
     * Handler for stop run requests.
     */
    private static class ADStopRunHandler extends ADMediatorControl {

        /**
         * Uses the same POST check as the start handler, then stops the run.
         */
        @Override
        public void handle(String pathInContext, Request baseRequest, HttpServletRequest request,
                HttpServletResponse response) throws IOException, ServletException {
            String message;
            if (!request.getMethod().equals("POST")) {
                message = "Invalid non-POST request for stopRun";
            }
            else {
                message = handleStopRun(request);
            }
            AbstractWebServerModule.sendTextResponse(message, baseRequest, response);
        }        
    }
}
