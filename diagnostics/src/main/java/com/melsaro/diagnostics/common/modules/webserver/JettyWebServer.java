/*
 * Builds and runs an embedded Jetty server for the module loader's web modules. The constructor
 * creates the Server with a bounded thread pool. start() then calls configureServer, which adds
 * connectors, builds a HandlerList of security handler, path dispatcher, servlet context and
 * default handler, and walks the loader's AbstractWebServerModule instances four times so selected
 * modules register handlers, resources, servlets and security requirements. Modules receive this
 * object, and through it the path-to-handler and path-to-security maps that the handlers are built
 * on. When start() ends, whether or not Jetty came up, it sets started and wakes threads blocked
 * in waitUntilInitialized or whenInitialized.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.facade.MonitorFacade;
import com.melsaro.diagnostics.common.modules.query.QueryService;
import com.melsaro.diagnostics.common.modules.scheduler.InfrequentLoggerFacade;
import com.melsaro.diagnostics.common.modules.scheduler.SchedulerFacade;
import com.melsaro.diagnostics.common.modules.security.SSLManager;
import com.melsaro.diagnostics.common.modules.security.SecurityModule;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.handlers.InstallationDirHandler;
import com.melsaro.diagnostics.common.modules.webserver.handlers.PathDispatcherHandler;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SecurityRequirements;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.RhttpHandlers;
import com.melsaro.diagnostics.common.profiler.AppCriticWebServerModule;
import com.melsaro.diagnostics.common.util.DiagProperties;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * The webserver that uses Jetty internally.
 */
public class JettyWebServer extends AbstractModule implements IJettyWebServer {
    /**
     * Log category used for every message this class writes.
     */
    private static final String WEBSERVER_CAT = "com.melsaro.opal.util.webserver";
    public static final String LOG_DIR_PROP = "jetty.log.dir";
    private Server server;
    private ServletContextHandler servletContext;
    /**
     * Set only in start's finally block under this object's monitor; isStarted,
     * waitUntilInitialized and whenInitialized read it under the same monitor.
     */
    private boolean started = false;
    /**
     * Extra connectors configureServer creates on top of the default one; it has an effect only if
     * set before start().
     */
    private int additionalListenerCount = 0;
    /**
     * Most recently created connector; a non-null value also stops configureServer from adding the
     * default connector.
     */
    private SelectChannelConnector connector = null;

    /**
     * URL path to handler map that configureServer hands to PathDispatcherHandler.
     */
    HashMap<String, AbstractHandler> path2Handler = new HashMap<String, AbstractHandler>();


    /**
     * Path to security requirement map that configureServer hands to the security handler before
     * any module's setupSecurityRequirements runs.
     */
    HashMap<String, SecurityRequirements> path2SecurityReq = new HashMap<String, SecurityRequirements>();
    private Map<String, SecurityRequirements> module2SecurityReq = new HashMap<String, SecurityRequirements>();

    /**
     * Only creates the Server and its thread pool; connectors and handlers are added later, when
     * start() runs configureServer.
     */
    public JettyWebServer (DiagProperties properties) {
        initServer(properties);
    }

    public HashMap<String, AbstractHandler> getPath2Handler() {
        return path2Handler;
    }

    /**
     * configureServer reads this field when it builds the dispatcher, so a replacement map is used
     * only if it is set before start().
     */
    public void setPath2Handler(HashMap<String, AbstractHandler> path2Handler) {
        this.path2Handler = path2Handler;
    }

    public HashMap<String, SecurityRequirements> getPath2SecurityReq() {
        return path2SecurityReq;
    }

    public Map<String, SecurityRequirements> getModule2SecurityReq() {
        return module2SecurityReq;
    }

    public void setPath2SecurityReq(HashMap<String, SecurityRequirements> path2SecurityReq) {
        this.path2SecurityReq = path2SecurityReq;
    }

    private void initServer (){
          initServer(getModuleProperties());
    }

    private void initServer (DiagProperties props){
        // Saved so the caller's context class loader can be put back in the finally block.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            // Makes Jetty's logger, thread pool and server setup resolve classes through this
            // module's loader rather than the calling thread's loader.
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            Log.setLog(new StdErrLog());
            if (server == null) {
                // Caps Jetty worker threads at jetty.threads.max, or 5 when that property is
                // unset.
                QueuedThreadPool threadPool = new QueuedThreadPool(props.getProperty("jetty.threads.max", 5));
                server = new Server();
                server.setThreadPool(threadPool);
            }
            else {
                // A second initialization is refused; the exception is caught below and only
                // logged, so it never reaches the caller.
                throw new IllegalStateException ("Initialized more than once!");
            }

        } catch (Throwable ioe) {
            // Any failure is logged and swallowed, so server can stay null; start() checks for
            // that before calling server.start().
            LoggerManager.severe(WEBSERVER_CAT, "error configuring webserver", ioe);
        }
        finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }


    private void configureServer() throws IOException {
        File installDir = getModuleLoader().getInstallDir();

        // getCanonicalPath can throw IOException, which propagates out of configureServer and is
        // logged by start().
        String installPath = installDir.getCanonicalPath();

        // Don't override listeners that are already configured
        if ((null == server.getConnectors() || 0 == server.getConnectors().length)&&connector == null) {
            // Creates one unbound connector; binding then happens when Jetty starts.
            createConnector(false);
        }
        // Example: on a fresh server with additionalListenerCount 2, the block above adds one
        // connector and this loop adds two more, three in all.
        for (int i=0; i < additionalListenerCount;i++) {
            createConnector(false);
        }

        // HandlerList offers each request to its handlers in the order they were added until one
        // handles it. The security handler therefore runs first and DefaultHandler last.
        HandlerList hl = new HandlerList();
        server.setHandler(hl);

        // SESSIONS turns on HTTP session support for servlets in this context.
        servletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Lets servlets in the context fetch the module loader from the attribute "pico".
        servletContext.setAttribute("pico", getModuleLoader());


        // Mounts the servlet context at the root, so servlets are matched on their full paths.
        servletContext.setContextPath("/");

        PropertiesUtil props = getModuleProperties();
        // Built at SessionData.SYSTEM_PRIV, then handed the path and module security maps before
        // the module loops below add their requirements.
        SimpleSecurityHandler securityHandler = AbstractWebServerModule.getSecurityHandler(getModuleLoader(),props, true, SessionData.SYSTEM_PRIV);
        securityHandler.setPath2SecurityReq(path2SecurityReq);
        securityHandler.setModule2SecurityReq(module2SecurityReq);
        hl.addHandler(securityHandler);




        // Dispatches on path2Handler, which modules can reach through the server passed to
        // setupHandlers.
        PathDispatcherHandler pathDispatcherHandler = new PathDispatcherHandler(path2Handler);

        hl.addHandler(pathDispatcherHandler);

        // Add all handlers
        Iterator i = getModuleLoader().getComponentInstancesOfType(AbstractWebServerModule.class).iterator();
        // Only modules whose component name is listed, or whose type is listed, get setupHandlers;
        // all others reach continue. A module named "health" proceeds, while one with a null or
        // unlisted name is skipped unless its type matches.
        while (i.hasNext()) {
            AbstractWebServerModule webObject = (AbstractWebServerModule) i.next();
            String componentName = webObject.getComponentName();
            try {
                if (!"registrar".equals(componentName) &&
                        !"persistence".equals(componentName) &&
                        !"commander".equals(componentName) &&
                        !"mediator".equals(componentName) &&
                        !"datapull".equals(componentName) &&
                        !"supermediator".equals(componentName) &&
                        !"unsecuredServer".equals(componentName) &&
                        !"server".equals(componentName) &&
                        !"profiler".equals(componentName) &&
                        !"status".equals(componentName) &&
                        !"inst".equals(componentName) &&
                        !"debugbp".equals(componentName) &&
                        !"logging".equals(componentName) &&
                        !"metricdata".equals(componentName) &&
                        !"systemfiles".equals(componentName) &&
                        !"dataIn".equals(componentName) &&
                        !"datahub".equals(componentName) &&
                        !"gracefulshutdown".equals(componentName) &&
                        !"health".equals(componentName) &&
                        !(webObject instanceof RhttpHandlers) &&
                        !(webObject instanceof QueryService) &&
                        !(webObject instanceof StandaloneWelcome) &&
                        !(webObject instanceof AppCriticWebServerModule) &&
                        !(webObject instanceof InstallationDirHandler) &&
                        !(webObject instanceof SchedulerFacade) &&
                        !(webObject instanceof MonitorFacade) &&
                        !(webObject instanceof InfrequentLoggerFacade) &&
                        !(webObject instanceof MaintenanceFacade)
                ) {
                    continue;
                }
                // the web object's own handlers check privileges through the server's security handler
                if (webObject.securityHandler == null) {
                    webObject.securityHandler = securityHandler;
                }
                // Receives this server, so the module can register entries in the shared path
                // maps.
                webObject.setupHandlers(this, server);
            } catch (Throwable t) {
                // A failing module is logged and the loop moves on, so one bad module does not
                // stop the others or the server start.
                LoggerManager.severe(WEBSERVER_CAT, "Error while setting up handlers of " + webObject.getComponentName(), t);
                // keep going.
            }
        }

        // publish directories from all webobjects
        i = getModuleLoader().getComponentInstancesOfType(AbstractWebServerModule.class).iterator();
        while (i.hasNext()) {
            AbstractWebServerModule webObject = (AbstractWebServerModule) i.next();
            String componentName = webObject.getComponentName();
            try {
                // Continues for any module matching none of the listed types or names; a null name
                // passes every null check and is skipped unless its type is listed. The name list
                // differs from the first loop's: "mediator", "dataIn", "gracefulshutdown" and
                // "health" are absent, so "health" gets handlers but no resource handlers.
                if (!(webObject instanceof StandaloneWelcome) &&
                        !(webObject instanceof RhttpHandlers) &&
                        !(webObject instanceof QueryService) &&
                        !(webObject instanceof AppCriticWebServerModule) &&
                        !(webObject instanceof InstallationDirHandler) &&
                        !(webObject instanceof SchedulerFacade)&&
                        !(webObject instanceof InfrequentLoggerFacade)&&
                        !(webObject instanceof MonitorFacade)&&
                        !(webObject instanceof MaintenanceFacade)&&
                        (componentName == null || !componentName.equals("datapull")) &&
                        (componentName == null || !componentName.equals("persistence")) &&
                        (componentName == null || !componentName.equals("commander")) &&
                        (componentName == null || !componentName.equals("unsecuredServer")) &&
                        (componentName == null || !componentName.equals("server")) &&
                        (componentName == null || !componentName.equals("supermediator")) &&
                        (componentName == null || !componentName.equals("registrar")) &&
                        (componentName == null || !componentName.equals("profiler")) &&
                        (componentName == null || !componentName.equals("status")) &&
                        (componentName == null || !componentName.equals("inst")) &&
                        (componentName == null || !componentName.equals("debugbp")) &&
                        (componentName == null || !componentName.equals("logging")) &&
                        (componentName == null || !componentName.equals("metricdata")) &&
                        (componentName == null || !componentName.equals("datahub")) &&
                        (componentName == null || !componentName.equals("systemfiles"))) {
                    continue;
                }
                // Lets the module add static resource handlers to this server.
                webObject.addResourceHandlers(this, server);
            } catch (Throwable t) {
                LoggerManager.severe(WEBSERVER_CAT, "Error while adding resource handlers of " + webObject.getComponentName(), t);
                // keep going.
            }
        }

        i = getModuleLoader().getComponentInstancesOfType(AbstractWebServerModule.class).iterator();
        while (i.hasNext()) {
            AbstractWebServerModule webObject = (AbstractWebServerModule) i.next();
            String componentName = webObject.getComponentName();
            try {
                // Same shape as the resource loop, but "webPasswordAuth" is also listed here, so
                // that component gets servlets without handlers or resources.
                if (!(webObject instanceof StandaloneWelcome) &&
                        !(webObject instanceof RhttpHandlers) &&
                        !(webObject instanceof QueryService) &&
                        !(webObject instanceof AppCriticWebServerModule) &&
                        !(webObject instanceof InstallationDirHandler) &&
                        !(webObject instanceof SchedulerFacade) &&
                        !(webObject instanceof InfrequentLoggerFacade) &&
                        !(webObject instanceof MonitorFacade)&&
                        !(webObject instanceof MaintenanceFacade)&&
                        (componentName == null || !componentName.equals("datapull")) &&
                        (componentName == null || !componentName.equals("persistence")) &&
                        (componentName == null || !componentName.equals("commander")) &&
                        (componentName == null || !componentName.equals("supermediator")) &&
                        (componentName == null || !componentName.equals("webPasswordAuth")) &&
                        (componentName == null || !componentName.equals("registrar")) &&
                        (componentName == null || !componentName.equals("server")) &&
                        (componentName == null || !componentName.equals("unsecuredServer")) &&
                        (componentName == null || !componentName.equals("profiler")) &&
                        (componentName == null || !componentName.equals("status")) &&
                        (componentName == null || !componentName.equals("inst")) &&
                        (componentName == null || !componentName.equals("debugbp")) &&
                        (componentName == null || !componentName.equals("logging")) &&
                        (componentName == null || !componentName.equals("metricdata")) &&
                        (componentName == null || !componentName.equals("systemfiles"))) {
                    continue;
                }
                // Must precede addServlets so the module registers its servlets in the shared root
                // context.
                webObject.setServletContext(servletContext);
                webObject.addServlets(server);
            } catch (Throwable t) {
                LoggerManager.severe(WEBSERVER_CAT, "Error while adding servlets of " + webObject.getComponentName(), t);
                // keep going
            }
        }

        i = getModuleLoader().getComponentInstancesOfType(AbstractWebServerModule.class).iterator();
        while (i.hasNext()) {
            AbstractWebServerModule webObject = (AbstractWebServerModule) i.next();
            String componentName = webObject.getComponentName();
            try {
                // The only positive test of the four loops. Its list includes "dataIn" but not
                // "datahub", "gracefulshutdown", "health" or "webPasswordAuth". It runs after the
                // handler, resource and servlet loops.
                if ("registrar".equals(componentName) ||
                        "persistence".equals(componentName) ||
                        "commander".equals(componentName) ||
                        "mediator".equals(componentName) ||
                        "datapull".equals(componentName) ||
                        "supermediator".equals(componentName) ||
                        "unsecuredServer".equals(componentName) ||
                        "server".equals(componentName) ||
                        "profiler".equals(componentName) ||
                        "status".equals(componentName) ||
                        "inst".equals(componentName) ||
                        "debugbp".equals(componentName) ||
                        "logging".equals(componentName) ||
                        "metricdata".equals(componentName) ||
                        "systemfiles".equals(componentName) ||
                        "dataIn".equals(componentName) ||
                        (webObject instanceof RhttpHandlers) ||
                        (webObject instanceof QueryService) ||
                        (webObject instanceof StandaloneWelcome) ||
                        (webObject instanceof AppCriticWebServerModule) ||
                        (webObject instanceof InstallationDirHandler) ||
                        (webObject instanceof SchedulerFacade)||
                        (webObject instanceof MonitorFacade)||
                        (webObject instanceof InfrequentLoggerFacade)||
                        (webObject instanceof MaintenanceFacade)
                       )
                    webObject.setupSecurityRequirements(this, server);
            } catch (Throwable t) {
                LoggerManager.severe(WEBSERVER_CAT, "Error while setting security requirements of " + webObject.getComponentName(), t);
                // keep going.
            }
        }
        // Added after every module loop, so the servlet context sits behind the security handler
        // and the dispatcher. DefaultHandler comes last and answers any request no earlier handler
        // took.
        hl.addHandler(servletContext);
        hl.addHandler(new DefaultHandler());

    }

    /**
     * Opens the new connector's socket at once instead of waiting for server start.
     */
    public int createAndBindConnector() throws IOException {
        return createConnector(true);
    }

    public int createConnector(boolean bind) throws IOException {
        SecurityModule security = getModuleLoader().getModule(SecurityModule.class);
        DiagProperties props = getModuleProperties();
        SSLManager sslManager = null;
        if (security != null) {
            sslManager = security.getSSLManager();
        }

        // Replaces the connector field on each call. sslManager stays null when no SecurityModule
        // is loaded.
        connector = RangeSocketListener.createListener(props, sslManager, server);
        if (bind) {
            // Binding now reserves the port immediately; without it the socket opens when Jetty
            // starts.
            connector.open();
        }
        server.addConnector(connector);

        // Returns the port offset that RangeSocketListener reports after the listener was created.
        return RangeSocketListener.getPortOffset();
    }


    /**
     * Starts the server
     */
    @Override
    public void start() {


        try {
            try {
                // Connectors and handlers are built at start time, not construction time, so
                // modules loaded after the constructor are still picked up.
                configureServer();
                if (null!=server) {
                    // server is null only if initServer failed.
                    server.start();
                }
            } catch (Throwable uhOh) {
                // Built from getPortInfo's first-connector range and the server index, naming the
                // properties file to edit.
                String message = "Unable to start the Web Server. Please check that the port(s) used by the Web Server [" +
                        getPortInfo() + "] are not already in use by another application. " +
                        "If so, change the "
                        + "jetty port properties in the etc" + ServerId.getServerIndex() + "/webserver.properties file.";

                BindException be = null;
                // Jetty can report several startup failures in one MultiException; this keeps the
                // last BindException among them.
                if (uhOh instanceof MultiException) {
                    MultiException me = (MultiException) uhOh;
                    Iterator i = me.getThrowables().iterator();
                    while (i.hasNext()) {
                        Exception e = (Exception) i.next();
                        if (e instanceof BindException) {
                            be = (BindException) e;
                        }
                    }
                }

                // A port clash is logged as a warning; any other failure is logged as severe with
                // the original throwable.
                if (null != be) {
                    LoggerManager.warning(WEBSERVER_CAT, message, be);
                } else {
                    LoggerManager.severe(WEBSERVER_CAT, message, uhOh);
                }
            }
        } finally {
            // Runs even when startup failed, so waiters never block past the start attempt.
            // isStarted also requires a non-null server.
            synchronized (this) {
                started = true;
                this.notifyAll();
            }
        }

    }


    /**
     * Waits at most once, for up to maxWait milliseconds; Object.wait(0) waits with no limit. An
     * interrupt ends the wait early and is swallowed. Callers get no sign of whether started was
     * set or the time ran out.
     */
    public synchronized void waitUntilInitialized (long maxWait) {
        if (!started) {
            try {
                this.wait(maxWait);
            }
            catch (InterruptedException ie)
            {
                // no-op!
            }
        }
    }


    /**
     * Runs r on the caller's thread if start has finished. Otherwise it starts a new thread that
     * waits up to maxWait and then runs r even if start has not finished.
     */
    public void whenInitialized (final long maxWait, final Runnable r) {

        boolean alreadyStarted = false;
        synchronized (this) {
            if (started) {
                alreadyStarted = true;
            }
        }

        if (alreadyStarted) {
            r.run();
        }
        else {
            Thread t = new Thread (new Runnable () {
                public void run () {

                    waitUntilInitialized(maxWait);
                    r.run();
                }
            });
            t.start();
        }
    }


    /**
     * Returns the first connector's range as initial port, "->", max port; returns "?" when there
     * is no server or no connector.
     */
    public String getPortInfo() {
        if (null != server) {
            Connector[] connectors = server.getConnectors();
            if (null != connectors && connectors.length > 0) {
                return RangeSocketListener.getInitialPort(connectors[0]) + "->" + RangeSocketListener.getMaxPort(connectors[0]);
            }
        }
        return "?";
    }


    public int getPort() {
        return getPort (0);
    }

    /**
     * Returns -1 when there is no server, no connector, or index lies outside 0 to length minus 1.
     */
    public int getPort(int index) {
        int ret = -1;

        if (null != server) {
            Connector[] connectors = server.getConnectors();
            if (null != connectors && connectors.length > 0 && index >= 0 && index < connectors.length) {
                ret = connectors[index].getPort();
            }
        }
        return ret;
    }

    public int getInSecurePort() {
        return getInSecurePort(0);
    }
    /**
     * Counts through the connectors and returns the port at connectorIndex. A negative or too
     * large index falls through to -1.
     */
    public int getInSecurePort(int connectorIndex) {

        int ret = -1;
        int n = 0;

        if (null != server) {
            Connector[] connectors = server.getConnectors();
            if (null != connectors) {
                for (Connector connector : connectors) {
                    if(n==connectorIndex){
                        return connector.getPort();
                    }
                    n++;
                }

            }
        }
        return ret;
    }


    public String getProtocol() {
        return "http";
    }

    /**
     * The path where resources can be found, for example .css files
     *
     * @return the resource path
     */
    protected String getResourcePath() {
        // Example: an install directory /opt/diag gives /opt/diag/html; with no install directory
        // the result is null.
        File installDir = getModuleLoader().getInstallDir();
        if (null != installDir) {
            return installDir.getPath() + "/html";
        } else {
            return null;
        }
    }

    public String getLocalURL() {
        return getProtocol() + "://127.0.0.1:" + getPort() + "/";
    }


    /**
     * False both before start() finishes and after a start in which initServer had left server
     * null.
     */
    public synchronized boolean isStarted () {
        return started && server != null;
    }

    public void setAdditionalListenerCount(int additionalListenerCount) {
        this.additionalListenerCount = additionalListenerCount;
    }
}
