package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.io.ByteBufferConfig;
import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.HeapPercentUsedMetric;
import com.melsaro.diagnostics.common.modules.monitoring.HeapTotalMetric;
import com.melsaro.diagnostics.common.modules.monitoring.HeapUsedMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.MonitorModule;
import com.melsaro.diagnostics.common.modules.webserver.IShutdownRequestHandler;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base class for diagnostics processes.  The lifecycle of a <code>DiagnosticsProcess</code> is
 * initialize(), then postInitialize(), then start(), then shutdown()
 *
 */
public abstract class DiagnosticsProcess
    extends AbstractModule
    implements IMetricProvider, IShutdownRequestHandler
{
    /**
     * System properties for this server.
     */
    protected final PropertiesUtil properties;

    protected IResourceManager resourceManager;

    private final MonitorModule monitorModule;

    /**
     *
     * @param properties The properties for this program.
     * @param monitorModule The monitor module for this process.
     */
    public DiagnosticsProcess(PropertiesUtil properties,
        MonitorModule monitorModule) {
        super();

        this.properties = properties;
        this.monitorModule = monitorModule;

        // add HeapTotal, etc metrics to the monitor
        IMonitor monitor = monitorModule.getMonitor();
        monitor.addMetric(this, new HeapTotalMetric());
        monitor.addMetric(this, new HeapUsedMetric());
        monitor.addMetric(this, new HeapPercentUsedMetric());
    }

    public abstract String getId();

    public abstract String getName();

    public void initialize() {
        // Initialize the ByteBufferPool
        ByteBufferConfig.initialize(properties, Loggers.EXTERNALSTORAGE, monitorModule.getMonitor());

        String id =  getId();
        String version =
            Version.initVersionFromFile(new File(getModuleLoader().getInstallDir(), "version.txt"));

        // Set logger header property
        String startupMessage =
            resourceManager.getFormattedString("startup_message", new String[] {id, version});
        System.setProperty("logger.header", startupMessage);

        ComponentInfo serverInfo = ComponentInfo.createServerInfo(id, version);
        HtmlHelper.setComponentInfo(serverInfo);

        System.out.println(startupMessage);
        super.initialize();
    }

    public void postInitialize() {
        super.postInitialize();
        start();
    }

    public void start() {
        monitorModule.start();
    }

    public void shutdown() throws InterruptedException {
        getMonitor().shutdown();
    }

    /**
     * Why a process is being shut down other than by request; it logs itself.
     */
    public interface ShutdownReason {
        public void logShutdownReason();
    }

    /**
     * Logs the reason, shuts this process down and exits the VM with status 1.
     */
    public void shutdown(ShutdownReason reason) {
        reason.logShutdownReason();
        try {
            this.shutdown();
        }
        catch (InterruptedException ie) {
        }
        System.exit(1);
    }

    public IMonitor getMonitor() {
        return monitorModule.getMonitor();
    }

    public void handleShutdownRequest(StringBuffer output, boolean force) {
        boolean shutdown = force;

        if (!shutdown) {
            for (int i = 0; i < 3; i++) {
                try {
                    this.shutdown();
                    shutdown = true;
                    break;
                }
                catch (InterruptedException ie) {
                }
            }
        }

        if (!shutdown) {
            output.append("<H1>");
            output.append(resourceManager.getString("server.shutdown_failure"));
            output.append("</H1>");
        }
        else {
            // Shutdown in a background (non-daemon) thread, so that we can first
            // send the response back to the user.
            (new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException ie) {
                        }
                        System.exit(0);
                    }
                },
                "Server shutdown thread")).start();

            // Create the response buffer.
            if (force) {
                output.append("<H1>");
                output.append(resourceManager.getString("server.shutdown_force"));
                output.append("</H1>");
            }
            else {
                output.append("<H1>");
                output.append(resourceManager.getString("server.shutdown"));
                output.append("</H1>");
            }
        }
    }

    public String getMetricProviderName() {
        return getName();
    }

    /**
     * Initialize a property, if it is unset, with an id value.
     * @param propertyName - The property to check or initialize
     * @param defaultPrefix - The default prefix for the value of the property
     * @return a non-null non-empty String.
     */
    protected static String initializeIdProperty(String propertyName, String defaultPrefix) {
        String value = System.getProperty(propertyName);
        if (value == null) {
            try {
                value =
                    new StringBuffer().append(defaultPrefix).append("-").
                    append(InetAddress.getLocalHost().getHostName()).toString();
            }
            catch (UnknownHostException uhe) {
                value =
                    new StringBuffer().append(defaultPrefix).append("1").toString();
            }

            System.setProperty(propertyName, value);
        }
        return value;
    }

    /**
     * This method will initialize and start this program.
     * @param args A single element boolean indicating whether the main should sleep forever
     *            (args[0]) null and false are the same).
     */
    public static void startProcess(
    String[] args,
    ModuleLoaderSingletonFactory moduleLoaderFactory) {
        boolean sleep = false;

        if (args.length > 0) {
            sleep = (new Boolean(args[0])).booleanValue();
        }

        try {
            // Initialize the modules for this process.
            moduleLoaderFactory.getModuleLoader();
            // this starts the server
        }
        catch (Throwable t) {
            t.printStackTrace();
            System.exit(5);
        }

        while (sleep) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            }
            catch (InterruptedException e) {
            }
        }
    }
}
