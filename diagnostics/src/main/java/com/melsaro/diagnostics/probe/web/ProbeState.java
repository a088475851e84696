/*
 * Serves the probe's status web module: an HTML status page on the root path, the current time, a
 * version string, and a trigger that runs the configuration-update tasks at once. It also carries
 * the mediator start and stop paths, which it adds through ADMediatorControl. The constructor
 * stores the time service, run control, main module and server connection, and the getters pass
 * them to the mediator code. Each path has an inner handler that first checks the caller's roles,
 * returns early if that check fails, and otherwise builds and sends its response.
 */
package com.melsaro.diagnostics.probe.web;

import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.enterprise.IExternalCommunication;
import com.melsaro.diagnostics.probe.enterprise.IServerCommunication;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Show the current run Id
 */
public class ProbeState extends AbstractWebServerModule {
    
    /**
     * Role lists for the role checks; the config update list adds rhttpout to the two roles that
     * the time and version paths accept.
     */
    private final static String[] TIME_ROLES = new String[] {"system", "change"};
    private final static String[] VERSION_ROLES = new String[] {"system", "change"};
    private final static String[] CONFIGUPDATE_ROLES = new String[] {"rhttpout","system", "change"};
    /**
     * Readable directly and through getServerCommunication; ADMediatorControl uses the getter to
     * check registration and to report the OID.
     */
    public final IServerCommunication server;
    /**
     * Starts, stops and reports the AD run; its getRunId result fills the run section of the
     * status page.
     */
    private final IExternalCommunication control;
    private final ICurrentTime currentTime;
    private final IMainModule mainModule;

    /**
     * Constructor
     * @param currentTime service class for getting current time.
     * @param control the central's control. need this to query if capture active.
     * @param mainModule the main module.
     * @param server ref to the server connector to get oid.
     */
    public ProbeState(ICurrentTime currentTime, IExternalCommunication control, 
            IMainModule mainModule, IServerCommunication server) {
        this.currentTime = currentTime;
        this.control = control;
        this.mainModule = mainModule;

        this.server = server;
    }


    /**
     * Get the component name.
     */
    @Override
    public String getComponentName() {
        return "status";
    }
    
    
    /**
     * Get the external communication control.
     *
     * @return reference
     */
    public IExternalCommunication getControl() {
        // Used by ADMediatorControl to start and stop runs.
        return control;
    }


    /**
     * For use by handlers.
     *
     * @return reference
     */
    public IMainModule getMainModule() {
        return mainModule;
    }
    
    /**
     * For use by handlers.
     *
     * @return reference
     */
    public IServerCommunication getServerCommunication() {
        return server;
    }


    /**
     * No description for this module.
     */
    @Override
    public String getComponentDescription() {
        return null;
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
     * Build the handlers served by this module.
     */
    @Override
    public Map getHandlers() {
        // This map holds the module's own paths and, when enterprise mode is on, /startrun and
        // /stoprun. The addHandlers call also stores this instance as the mediator's static state.
        HashMap handlers = new HashMap();
        handlers.put("/", new StatusHandler());
        handlers.put("/currenttime", new CurrentTimeHandler());
        handlers.put("/version", new VersionHandler());
        handlers.put("/update", new ProbeConfigUpdateHandler());
        ADMediatorControl.addHandlers(handlers, this);
        return handlers;
    }

    
    /**
     * Return the current time.
     */
    public void handleCurrentTime(Request baseRequest, HttpServletResponse response) throws IOException {
        
        // Without a time service nothing is written, so the caller receives no body.
        if (null == currentTime) {
            return;
        }
        
        // The time is sent as an ASCII string.
        long current = currentTime.currentTimeMillis();
        // Example: a clock reading of 1500 milliseconds is sent as the four ASCII bytes of "1500".
        byte[] ret = StringByteEncoder.getAsciiBytes(Long.toString(current));
        sendResponse(ret, baseRequest, response);
    }


    @Override
    public String getResourcePath() {
        return null;
    }
    
    
    private class CurrentTimeHandler extends AbstractHandler {        

        @Override
        public void handle(String pathInContext, Request baseRequest, HttpServletRequest request,
                HttpServletResponse response) throws IOException, ServletException {
            
            // Stops without writing anything further when the role check fails.
            if (!SimpleSecurityHandler.verifyPrivileges(baseRequest, response, TIME_ROLES, false)) {
                return;
            }
            
            handleCurrentTime(baseRequest, response);
        }//handle()
    }//CurrentTimeHandler
    
    
    /**
     * Handler for version requests.
     */
    private class VersionHandler extends AbstractHandler {
        @Override
        public void handle(String pathInContext, Request baseRequest, HttpServletRequest request,
                HttpServletResponse response) throws IOException, ServletException {

            if (!SimpleSecurityHandler.verifyPrivileges(baseRequest, response, VERSION_ROLES, false)) {
                return;
            }

            // The value is sent as its decimal text, "16", the same figure shown as wrel on the
            // status page.
            String version = Byte.toString((byte) 16);
            byte[] ret = StringByteEncoder.getAsciiBytes(version);
            sendResponse(ret, baseRequest, response);
        }//handle()
    }//VersionHandler
    
    private class ProbeConfigUpdateHandler extends AbstractHandler {
        public static final String SCHEDULED_BOTH_RESP = "Scheduled ServerCommunication:Scheduled Update: Proxied Probes Configuration Update and Scheduled Update: Configuration Update to run ASAP.";
        public static final String SCHEDULED_CONFIG_UPDATE_RESP = "Scheduled ServerCommunication:Scheduled Update: Configuration Update to run ASAP.";
        public static final String SCHEDULED_ONLY_PROXIED_UPDATE_RESP = "Scheduled ServerCommunication:Scheduled Update: Proxied Probes Configuration Update to run ASAP, but did not find Scheduled Update: Configuration Update";
        public static final String SCHEDULED_NEITHER_RESP = "Failed to schedule ServerCommunication:Scheduled Update: Proxied Probes Configuration Update and Scheduled Update: Configuration Update to run ASAP.";
        
        @Override
        public void handle(String pathInContext, Request baseRequest, HttpServletRequest request,
                HttpServletResponse response) throws IOException, ServletException {
            if (!SimpleSecurityHandler.verifyPrivileges(baseRequest, response, CONFIGUPDATE_ROLES, false)) {
                return;
            }
            // Both lookups run even when the first one succeeds, so each task is triggered on its
            // own; the pair of results picks one of the four fixed messages.
            boolean foundProxiedUpdate = runScheduledTaskNow("ServerCommunication","Scheduled Update: Proxied Probes Configuration Update");
            boolean foundConfigUpdate = runScheduledTaskNow("ServerCommunication","Scheduled Update: Configuration Update");
            // Example: if only the proxied-probes task exists, foundProxiedUpdate is true and
            // foundConfigUpdate is false, so the third branch sends
            // SCHEDULED_ONLY_PROXIED_UPDATE_RESP.
            if (foundProxiedUpdate && foundConfigUpdate) {
              AbstractWebServerModule.sendResponse(StringByteEncoder.getAsciiBytes(SCHEDULED_BOTH_RESP), baseRequest, response);
            } else if (foundConfigUpdate) {
                AbstractWebServerModule.sendResponse(StringByteEncoder.getAsciiBytes(SCHEDULED_CONFIG_UPDATE_RESP), baseRequest, response);
            } else if (foundProxiedUpdate) {
                AbstractWebServerModule.sendResponse(StringByteEncoder.getAsciiBytes(SCHEDULED_ONLY_PROXIED_UPDATE_RESP), baseRequest, response);
            } else
                AbstractWebServerModule.sendResponse(StringByteEncoder.getAsciiBytes(SCHEDULED_NEITHER_RESP), baseRequest, response);
        }
        
        private boolean runScheduledTaskNow(String scheduler, String taskname) throws IOException {
            // Matches the scheduler by its toString text and the task by its description, both
            // exactly; only the first matching task of the first scheduler that holds it is
            // triggered.
            Collection<InfrequentEventScheduler> openSchedulers = InfrequentEventScheduler.getOpenSchedulers();
            for (InfrequentEventScheduler ies : openSchedulers) {
                if (scheduler.equals(ies.toString())) {
                    List<InfrequentEventScheduler.VisibleEvent> tasks = ies.getCopyOfActiveEvents();
                    for (InfrequentEventScheduler.VisibleEvent task : tasks) {
                        if (taskname.equals(task.getDescription())) {
                            // run it now...
                            task.requestImmediateRun();
                            ies.wakeup();
                            return true;
                        }
                    }
                }
            }
            // False when no open scheduler has that name, or when none of its active events has
            // that description.
            return false;
        }
    }
    
    private class StatusHandler extends AbstractHandler {

        @Override
        public void handle(String pathInContext, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            
            // This check takes the single role change, unlike the array-based checks in the other
            // handlers.
            if (!SimpleSecurityHandler.verifyPrivileges(baseRequest, response, "change")) {
                return;
            }
            
            //1. title
            StringBuffer message = new StringBuffer("<html>");
            String titleString = "<title>";
            message.append(titleString);
            // The main module appends its own title text into the same buffer, and " status"
            // follows it.
            mainModule.getStatusTitleString(message);

            message.append(" ");

            message.append("status");
            message.append("</title>");
            
            //2.
            message.append("<body>");
            message.append("Version: <code>");
            message.append(Version.getVersion());
            message.append(" (wrel: ");
            message.append(16);
            message.append(") ");
            message.append("</code><hr>");
            mainModule.getStatusBodyString(message);
            message.append("<hr>");
            
            //3. run status
            
            int len = message.length();
            getStatusBodyString(message);
    
            // The length taken just before the call shows whether anything was appended, and only
            // then is a separating rule added, so with enterprise mode off no extra <hr> appears.
            if (message.length() > len) 
                message.append("<hr>");
            
            //4. Links for useful diagnostic services
            message.append("<a href=currenttime>Probe's current Timestamp</a>");

            //end of page
            message.append("</body>");
            message.append("</html>");
            
            // The whole page is built in memory and sent as one HTML response.
            sendHTMLResponse(message.toString(), baseRequest, response);
        }

        /**
         * Append the AD run status when enterprise mode is enabled.
         */
        private void getStatusBodyString(StringBuffer bodyBuffer) {

            // With enterprise mode off nothing is appended, so the page shows no run details.
            if (mainModule.enterpriseEnabled()) {
                String runId = control.getRunId();
                if (null == runId) {
                    bodyBuffer.append("No active run");
                } else {
                    bodyBuffer.append("AD Run ID:  ");
                    // The run id is HTML-escaped before it goes into the page, so characters such
                    // as < or & in it display as text and not as markup.
                    bodyBuffer.append(StringEscapeUtils.escapeHtml(runId));
                }
            }
        }
        
    }//StatusHandler
    
    
}//ProbeState
