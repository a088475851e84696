/*
 * Launches a framed diagnostics client from one server URL given on the command line. main
 * installs logging, builds the frame and calls init(String), which builds a query URL from system
 * properties and queues work on the Swing thread to size and show the frame and open a view for
 * that URL. openViewByUrl switches to a new solution, rebuilds the content pane, starts a
 * background open of the HTTP location at "/profiler" on the URL's host, and passes the query
 * parameters to the solution. openCommunicationsSocket lets a local process send more URLs as UDP
 * datagrams, which a daemon CommThread receives and feeds to openViewByUrl; dispose closes that
 * socket.
 */
package com.melsaro.diagnostics.client.application.enterprise;

import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.FramedApp;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataLocation;
import com.melsaro.diagnostics.client.datasource.DataSourceManager;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.testing.TestingField;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.client.util.BrowserLauncher;
import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.net.bac.DrillParameterCollector;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Frame;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Unlike other entry points to the application framework, the Enterprise Application
 * can be opened multiple times, since there may be more than one open PLI at a time.
 */
public class EnterpriseApp extends FramedApp {
    /**
     * Holds the most recently constructed frame; every constructor call overwrites it, so with
     * several frames open it refers to the last one.
     */
    @SuppressWarnings({"StaticVariableMayNotBeInitialized"})
    @TestingField
    private static EnterpriseApp instance;
    /**
     * Null until openCommunicationsSocket creates the reader and null again after dispose;
     * volatile so a change made on one thread is seen by the other.
     */
    private volatile CommThread datagramThread;
    /**
     * Set by openViewByUrl and null before the first view is opened, in which case getServerURL of
     * the external environment throws IllegalStateException.
     */
    private URL serverUrl;

    public EnterpriseApp() {
        super("Mercury Application Diagnostics");
        instance = this;
    }

    @TestingMethod
    synchronized public static EnterpriseApp getInstance() {
        if (null == instance) {
            System.setProperty("mercury.http_authorization", "Basic YWRtaW46YWRtaW4=");
            String host = System.getProperty("TESTING.host");
            if (null == host) {
                host = "localhost";
            }
            String port = System.getProperty("TESTING.port");
            if (null == port) {
                port = "2006";
            }
            main(new String[]{"http://" + host + ":" + port + "/profiler"});
        }
        return instance;
    }

    @Override
    public void dispose() {
        // Reads the field once so the null check and close act on the same thread object. Clearing
        // it first lets a later openCommunicationsSocket create a new reader, and closing the
        // socket makes the blocked receive fail, which the reader treats as a normal stop.
        CommThread t = datagramThread;
        datagramThread = null;
        if (t != null) {
            t.close();
        }
        super.dispose();
    }

    /**
     * openCommunicationsSocket can be used by external programs to communicate
     * with the EnterpriseApp application framework. It properly
     * handles setting up a socket and a thread to perpetually read information from
     * that socket.
     *
     * @return port number for socket; -1 if problem.
     */
    public int openCommunicationsSocket() {
        // Initializes the framework first when this is called before init.
        if (!isInitalized()) init();
        // At most one reader per frame, so repeated calls return the same port. If the loopback
        // lookup or bind fails, the field stays null, -1 is returned, and a later call tries
        // again.
        if (datagramThread == null) try {
            datagramThread = new CommThread();
            datagramThread.start();
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            return -1;
        }
        catch (SocketException e) {
            e.printStackTrace();
            return -1;
        }
        // The socket was bound to port 0, so this is the port the system chose.
        return datagramThread.getPort();
    }

    protected Application createApplication() {
        //Create the Framework Application
        Application application = new EnterpriseApplication();
        //Register a SessionDataWrapper from System Properties.
        registerSessionFromProperties(application);
        // Registers the frame itself under FramedApp so other components can look it up from the
        // application.
        application.registerComponentInstance(FramedApp.class, this);
        return application;
    }

    @TestingMethod
    public Application getApplication() {
        return super.getApplication();
    }

    protected void init(final String serverUrl) {
        init();
        SwingRunnable swingWork = new SwingRunnable() {
            protected void doSwingWork() {
                StringBuffer query = new StringBuffer(serverUrl);
                query.append("?action=showTxBd");
                if (null != System.getProperty("run_id")) {
                    query.append("&run_name=");
                    query.append(System.getProperty("run_id"));
                }
                // appMonFlavor is always added, with an empty value when the flavor property is
                // missing; the parser in openViewByUrl skips empty values, so the solution then
                // gets a null flavor.
                query.append("&appMonFlavor=");
                if (null != System.getProperty("flavor")) {
                    query.append(System.getProperty("flavor"));
                }
                if (null != System.getProperty("time_frame")) {
                    query.append("&time_frame=");
                    query.append(System.getProperty("time_frame"));
                }
                query.append("&new_session=true");
                if (null != System.getProperty("group_by")) {
                    query.append("&");
                    query.append("group_by");
                    query.append("=");
                    query.append(System.getProperty("group_by"));
                }
                if (null != System.getProperty("trans_name")) {
                    query.append("&");
                    query.append("trans_name");
                    query.append("=");
                    query.append(System.getProperty("trans_name"));
                }
                if (null != System.getProperty("probe_group_name")) {
                    query.append("&");
                    query.append("probe_group_name");
                    query.append("=");
                    query.append(System.getProperty("probe_group_name"));
                }
                if (null != System.getProperty("probe_name")) {
                    query.append("&");
                    query.append("probe_name");
                    query.append("=");
                    query.append(System.getProperty("probe_name"));
                }
                if (null != System.getProperty("server_name")) {
                    query.append("&");
                    query.append("server_name");
                    query.append("=");
                    query.append(System.getProperty("server_name"));
                }
                URL server = null;
                try {
                    server = new URL(query.toString());
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // The size is set before the view is opened and the frame is made visible.
                EnterpriseApp.this.setSize(1024, 768);
                EnterpriseApp.this.openViewByUrl(server.toString());
                EnterpriseApp.this.setVisible(true);
            }
        };
        SwingThreader.callInSwingThreadLater(swingWork);
    }

    /*
    * Builds a SessionDataWrapper from System properties and registers it with the application.
    * @param theApplication the {@link Application}
    */
    protected void registerSessionFromProperties(Application theApplication) {
        // Builds the session from system properties and the JVM's default locale and time zone,
        // always marked STAND_ALONE. Boolean.getBoolean is true only when the property equals
        // "true", ignoring case.
        SessionDataWrapper sessionData;
        String groupBy = System.getProperty("group_by");
        boolean mmsMode = Boolean.getBoolean("mms_mode");
        boolean canChange = Boolean.getBoolean("can_change");
        boolean canExecute = Boolean.getBoolean("can_execute");
        boolean canView = Boolean.getBoolean("can_view");
        String userName = System.getProperty("user_name");
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();
        // Packs the permissions into bits: can_change is 4, can_execute 2, can_view 1. For
        // example, can_change and can_view true with can_execute unset gives 4 | 0 | 1 = 5.
        int privileges = (canChange ? 4 : 0) |
                (canExecute ? 2 : 0) |
                (canView ? 1 : 0);
        //by default, we flag as stand-alone.
        SessionData.ApplicationType app = SessionData.ApplicationType.STAND_ALONE;
        // The group_by value goes into the constructor's customerName slot.
        sessionData = new SessionDataWrapper(groupBy, mmsMode, privileges, userName, locale, timeZone, app);
        theApplication.registerComponentInstance(SessionDataWrapper.class, sessionData);
    }

    /**
     * This method creates an {@link ExternalEnvironment} for the EnterpriseApp.
     *
     * @return {@link ExternalEnvironment}
     */
    protected ExternalEnvironment getExternalEnvironment() {
        // The environment ignores status messages, gives this frame as the parent frame, opens
        // external URLs through BrowserLauncher, and returns the server URL only after a view has
        // been opened.
        return new ExternalEnvironment() {

            public void showStatus(String message) {/*no-op*/}

            public Frame getFrame() {
                return EnterpriseApp.this;
            }

            public void visitExternalURL(String urlStr) {
                BrowserLauncher.launchBrowser(urlStr);
            }

            public URL getServerURL() {
                if (null == serverUrl) {
                    throw new IllegalStateException();
                }
                return serverUrl;
            }
        };
    }

    /**
     * Runs through callInSwingThread, both for the start URL from init and for each URL from the
     * datagram reader.
     */
    private void openViewByUrl(final String urlString) {
        //Ensure that the application has an 'empty' solution to begin with
        SwingRunnable swingWork = new SwingRunnable() {
            protected void doSwingWork() {
				// If no new solution is returned, the current view is left as it is.
				Solution solution = getApplicationNavigator().switchToNewSolution();
                if (solution == null) {
                    return;
                }
                // The pane is rebuilt for the new solution before the URL is parsed, so an invalid
                // URL still leaves the new, empty solution shown.
                getContentPane().removeAll();
                getApplication().buildContentPane(getContentPane(), solution);
                URL url;
                try {
                    url = new URL(urlString);
                }
                catch (MalformedURLException e) {
                    Loggers.USER_INTERFACE.warning("Received invalid URL: " + urlString, e);
                    return;
                }
                try {
                    serverUrl = new URL(url, "/profiler");
                    DataLocation dl = DataSourceManager.getHttpBlobLocation(serverUrl);

                    IResourceManager resourceManager = (IResourceManager) getApplication().getComponentInstance(com.melsaro.diagnostics.client.application.Resources.class);
                    String message = resourceManager.getFormattedString("merlin_connection_message.please_wait",
                            new String[]{dl.getLocationName()});
                    // Loading runs in the background under a localized wait message that names the
                    // location.
                    solution.openInBackground(dl, message, null, Icons.HEADLINE);
                    String query = url.getQuery() == null ? "" : url.getQuery();
                    final HashMap parameters = new HashMap();
                    // Splits the query on "&" and each part on "="; a part with no "=" or with an
                    // empty side is skipped, "a=b=c" stores only a=b, a later duplicate name
                    // overwrites an earlier one, and nothing is URL-decoded.
                    for (StringTokenizer argST = new StringTokenizer(query, "&"); argST.hasMoreTokens();) {
                        StringTokenizer equalST = new StringTokenizer(argST.nextToken(), "=");
                        while (equalST.hasMoreTokens()) {
                            String name = equalST.nextToken();
                            if (!equalST.hasMoreTokens()) break;
                            String value = equalST.nextToken();
                            if (name.length() > 0 && (value.length() > 0)) parameters.put(name, value);
                        }
                    }
                    // Renames the query keys for the solution: run_name becomes runId, time_frame
                    // timeFrame and appMonFlavor flavor, while group_by keeps its name. timeFrame
                    // and flavor are stored even when null.
                    HashMap params = new HashMap();
                    String groupBy = (String) parameters.get("group_by");
                    if (null != groupBy) {
                        params.put("group_by", groupBy);
                    }
                    String runId = (String) parameters.get("run_name");
                    if (null != runId) {
                        params.put("runId", runId);
                    }

                    params.put("timeFrame", parameters.get("time_frame"));
                    params.put("flavor", parameters.get("appMonFlavor"));
                    DrillParameterCollector collector = DrillParameterCollector.getUrlCollector(url);
                    // Added last, so the collector's values replace any entry with the same key.
                    params.putAll(collector.collect());
					solution.setParameters(params);
                }
                catch (MalformedURLException e) {
                    Loggers.USER_INTERFACE.warning("Unexpected problem parsing URL: " + urlString, e);
                }
			}
        };
        SwingThreader.callInSwingThread(swingWork);
    }

    /**
     * Requires exactly one argument, the server URL; otherwise prints a usage line with an example
     * URL and exits with status 1.
     */
    public static void main(String[] args) {
        LoggerManager.installLogFactory(new DefaultLogFactory(3));
        final EnterpriseApp app = new EnterpriseApp();
        if (1 != args.length) {
            IResourceManager resourceManager = ResourceManager.getResourceManager(com.melsaro.diagnostics.client.resources.ResourceManagerKey.class);
            System.out.println(resourceManager.getString("app_critic_app.usage") + " Diagnostics Profiler http://" + "localhost" + ":" + 35000 +
                    "/profiler");
            System.exit(1);
        }
        app.init(args[0]);
    }

    private class CommThread extends Thread {
        final DatagramSocket ds;

        public CommThread() throws UnknownHostException, SocketException {
            super("Datagram Socket Reader");
            ds = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            setDaemon(true);
        }

        public int getPort() {
            return ds.getLocalPort();
        }

        public void close() {
            ds.close();
        }

        @SuppressWarnings({"InfiniteLoopStatement", "ProhibitedExceptionDeclared"})
        public void run() {
            // The buffer and packet are reused for every datagram, and data beyond 4096 bytes in
            // one datagram is dropped by receive.
            byte[] bytes = new byte[4096];
            DatagramPacket dp = new DatagramPacket(bytes, bytes.length);
            do {
                try {
                    // Clears bytes left by the previous datagram; only the first getLength bytes
                    // are decoded.
                    Arrays.fill(bytes, (byte) 0);
                    ds.receive(dp);
                    String urlString = StringByteEncoder.getStringFromUnicodeLittleBytes(dp.getData(), 0, dp.getLength());
                    openViewByUrl(urlString);
                }
                catch (IOException e) {
                    // A closed socket means dispose stopped the reader, so nothing is logged; any
                    // other IOException is logged, and either way the loop ends and no further
                    // URLs are read.
                    if (!ds.isClosed()) {
                        Loggers.USER_INTERFACE.warning("In " + EnterpriseApp.CommThread.class, e);
                    }
                    break;
                }
            } while (true);
        }
    }
}
