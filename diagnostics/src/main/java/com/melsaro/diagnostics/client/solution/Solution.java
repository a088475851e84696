package com.melsaro.diagnostics.client.solution;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.ApplicationElement;
import com.melsaro.diagnostics.client.application.Resources;
import com.melsaro.diagnostics.client.application.enterprise.SessionDataWrapper;
import com.melsaro.diagnostics.client.datasource.DataLocation;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.DataSourceManager;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.developer.MissionControlLauncher;
import com.melsaro.diagnostics.common.bootstrap.InstallUtil;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.net.httpBlob.HttpForbiddenException;
import com.melsaro.diagnostics.common.net.httpBlob.HttpServiceUnavailableException;
import com.melsaro.diagnostics.common.net.httpBlob.HttpUnauthorizedException;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.TypeSafePicoContainer;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Abstract solution. Solution is composed of collection of components.
 */
public abstract class Solution extends TypeSafePicoContainer<SolutionElement> implements ApplicationElement,
        SolutionElement {

    // final parameter names
    public static final String RUN_ID_PARAM = "runId";
    public static final String TIME_FRAME_PARAM = "timeFrame";
    public static final String FLAVOR_PARAM = "flavor";
    public static final String TRANSACTION_NAME_PARAM = "txnName";
    public static final String GROUP_BY_PARAM = "group_by";

    // ---------- instance fields ----------

    /** parent application */
    private final Application application;

    /** The current connection's datalocation, non null if we have a solutionPanel assigned */
    private DataLocation currentDataLocation;

    /** The current data source connector, non-null while connecting or connected. */
    protected DataLocationConnector dataLocationConnector;

    /** resource manager for accessing and formatting application resources */
    protected IResourceManager resourceManager;

    /** 
     * The solution panel that is created when we set up the display. 
     * Non-null when we are connected, or in the process of connecting to a datalocation.
     */
    private SingleSolutionPanel solutionPanel;

    /** Listener for the current connection attempt */
    private DataLocationConnector.Listener dataLocationConnectionListener;

    /** The resource prefix String to use for resources from this solution */
    private final String resourcePrefix;


    // ---------- abstract method ----------

    /**
     * Resources from this solution will have the following prefix.
     */
    protected abstract String getResourcePrefix();


    // ---------- constructors ----------

    protected Solution(Application application) {
        // super(application) runs before the null check, so a null application may already fail
        // inside the parent constructor.
        super(application);
        if (application == null)
            throw new NullPointerException();
        this.application = application;
        // Resources is looked up from the application, so the application must have registered it
        // before any Solution is built.
        resourceManager = (IResourceManager) application.getComponentInstance(Resources.class);
        // Set the resource prefix
        resourcePrefix = getResourcePrefix();
    }


    /**
     * Subclasses that override this should call super so Solution.class stays resolvable from the
     * container.
     */
    protected void registerEverythingElse() {
        // allow subclasses to override to provide additional components

        // register self, as subclass may need to get itself
        registerComponentInstance(Solution.class, this);
    }


    // ---------- methods ----------

    /**
     * Called when data location has been connected
     * to an active application. Sets the data source into the container
     * and starts all components.
     * Can be called multiple times, but components will be started/stopped repeatedly.
     *
     * @param dataLocation the current data location
     * @param dataSource the remote data source
     */
    private void connected(DataLocation dataLocation, DataSource dataSource) {
        // Record our current data location, so we can compare later
        currentDataLocation = dataLocation;
        // Make sure the solution panel exists before the components start
        this.getView();

        // Session data is read before anything is registered, so a failure there leaves DataSource
        // and SessionData unregistered and shows the error panel instead.
        try {
            SessionData secureSession = dataSource.getSessionData();
            // DataSource and SessionData must be in the container before start(), because starting
            // components may look them up.
            registerComponentInstance(DataSource.class, dataSource);
            registerComponentInstance(SessionData.class, new SessionDataWrapper(secureSession));
            // start() returns at once unless currentDataLocation is set, which is why it is
            // assigned at the top of connected.
            start();
        } catch (Exception ex) {
            // Any failure in registering or starting lands in the error panel; currentDataLocation
            // stays set, so reopening the same location is skipped until closeConnection clears
            // it.
            connectionFailed(dataLocation, ex);
        }
    }

    /**
     * Called when can't acquire a connection to the specified URL.
     * Shows an error message.
     *
     * @param dataLocation the current data location
     * @param connectionProblem reason for failure
     */
    private void connectionFailed(DataLocation dataLocation, Throwable connectionProblem) {
        // Get the solution panel
        SingleSolutionPanel solutionPanel = getView();

        String message;
        // Order matters: the specific HTTP exceptions are tested first, and ConnectException
        // before IOException, since ConnectException is an IOException and would otherwise get the
        // no-service message.
        if (connectionProblem instanceof HttpUnauthorizedException || connectionProblem instanceof HttpForbiddenException) {
            // log message header
            message = resourceManager.getFormattedString(resourcePrefix + ".unauthorized",
                    new String[]{dataLocation.toString()});
            // log message context/help
            message += resourceManager.getFormattedString(resourcePrefix + ".authorization_help",
                    new String[]{"<a href='" + dataLocation.toString() + "'>" + dataLocation.toString() + "</a>"});
        } else if (connectionProblem instanceof HttpServiceUnavailableException) {
            // log message header
            message = resourceManager.getFormattedString(resourcePrefix + ".unlicensed",
                    new String[]{dataLocation.toString()});
            // log message context/help
            message += resourceManager.getFormattedString(resourcePrefix + ".unlicensed_help",
                    new String[]{"<a href='" + dataLocation.toString() + "'>" + dataLocation.toString() + "</a>"});
        } else if (connectionProblem instanceof java.net.ConnectException) {
            // log message header
            message = resourceManager.getFormattedString(resourcePrefix + ".no_probe",
                    new String[]{dataLocation.toString()});
            // log message context/help
            message += resourceManager.getFormattedString(resourcePrefix + ".configuration_help",
                    new String[]{"<a href='http://www.vendor.example/products/diagnostics/'>http://www.vendor.example/products/diagnostics/</a>"});

        } else if (connectionProblem instanceof java.io.IOException) {
            // log message header
            message = resourceManager.getFormattedString(resourcePrefix + ".no_service",
                    new String[]{dataLocation.toString()});
            // log message context/help
            message += resourceManager.getFormattedString(resourcePrefix + ".configuration_help",
                    new String[]{"<a href='http://www.vendor.example/products/diagnostics/'>http://www.vendor.example/products/diagnostics/</a>"});
        } else {
            // unknown error, post a giant error message and exception
            // log message  context
            message = resourceManager.getFormattedString(resourcePrefix + ".datalocation_read_exception", new String[]{dataLocation.toString()});
            // The unknown-error branch appends the full exception as HTML; the other branches show
            // only resource messages.
            message += ".<br><br>" + solutionPanel.formatExceptionToHtml(connectionProblem);
        }

        // The panel is fetched with getView, so it is created if stop() had cleared it.
        solutionPanel.displayMessage(message, null, Icons.HEADLINE);
    }


    /**
     * Starts the solution. Does nothing unless a data location is connected.
     */
    public synchronized void start() {
        // If we're not connected, why would I start?
        if (null == currentDataLocation)
            return;
        // Give super-class a chance to start things up
        super.start();
        // Tell subclasses we've started
        started();
        // Let parent know we're started
        getApplication().solutionStarted(this);
    }


    /**
     * Stops the solution and closes the current connection.
     */
    public synchronized void stop() {
        // Give super-class a chance to stop things
        super.stop();
        // Let parent know we're stopped
        getApplication().solutionStopped(this);
        // Clean up connection
        closeConnection();
        // Clear the solution panel
        solutionPanel = null;
    }

    /**
     * Subclasses can add custom logic to be executed after data is loaded and components started.
     */
    protected void started() {
        // nothing
    }


    /**
     * Provides access to the panel of this solution, creating it if needed.
     *
     * @return the solution panel
     */
    public SingleSolutionPanel getView() {
        // Locking makes creation at most once even if called off the Swing thread; the read after
        // the block is unsynchronized and may see a field another thread has since set to null in
        // stop().
        synchronized (this) {
            if (null == solutionPanel) {
                solutionPanel = createSolutionPanel();
            }
        }
        return solutionPanel;
    }

    /**
     * Creates the SolutionPanel displayed by this Solution.
     * Subclasses can implement this to provide a custom panel.
     */
    protected SingleSolutionPanel createSolutionPanel() {
        // Create the SolutionPanel
        // Set the default text to a splash screen
        SingleSolutionPanel newSolutionPanel = new SingleSolutionPanel(this);
        // New panels begin with the setup help page until a connection message replaces it.
        newSolutionPanel.displayMessage(getDefaultHtml(), null, Icons.HEADLINE);
        return newSolutionPanel;
    }


    /**
     * Called when our current run has stopped. Displays a message to that effect in our SolutionPanel.
     */
    public void displayRunStoppedPanel() {
        // Get the solution panel
        SingleSolutionPanel solutionPanel = getView();

        // Set the run_stopped message
        String message = resourceManager.getString(getResourcePrefix() + ".run_stopped");
        solutionPanel.displayMessage(message, null, Icons.HEADLINE);
    }


    /**
     * Closes the current connection
     */
    private void closeConnection() {
        // Stop the connector if we're running
        if (dataLocationConnector != null) {
            // Stopping the connector ends the pending attempt; its listener still refers to this
            // field, which is null from here on.
            dataLocationConnector.stop();
            dataLocationConnector = null;
        }
        // No current DataLocation
        currentDataLocation = null;
    }


    /**
     * Wraps the URL as an HTTP blob location and follows the same path as opening a DataLocation.
     */
    public void openInBackground(URL url) {
        openInBackground(DataSourceManager.getHttpBlobLocation(url));
    }


    /**
     * Convenience method to connect to a specific datalocation.
     * Starts a background connection to the datalocation.
     * When successful connects to the datalocation. If unsuccessful, displays
     * a connection error message in the panel.
     *
     * @param newLocation the data location to open in background
     */
    public void openInBackground(DataLocation newLocation) {
        openInBackground(newLocation, null);
    }


    /**
     * Convenience method to connect to a specific datalocation.
     * Starts a background connection to the datalocation.
     * When successful connects to the datalocation. If unsuccessful, displays
     * a connection error message in the panel.
     *
     * @param newLocation the data location to open in background
     * @param connectionMessage the message to display in the non-default panel display
     */
    public void openInBackground(DataLocation newLocation, String connectionMessage) {
        // No background image and the headline icon gives the middle display case of the private
        // overload.
        openInBackground(newLocation, connectionMessage, null, Icons.HEADLINE);
    }


    /**
     * Opens a connection to the specified DataLocation on a background thread.
     * The support for the specified panels is limited to one of the following:
     * a background image and headline image, OR a headline image only, OR
     * neither.
     *
     * @param newLocation The data location to open
     * @param connectionMessage The connection message to display in the background panel
     * @param backgroundImage The background image
     * @param headlineImage The headline image
     * @param myDataConnectionListener The data source connection listener
     */
    private void openInBackground(DataLocation newLocation, String connectionMessage, ImageIcon backgroundImage,
                                  ImageIcon headlineImage, MyDataConnectionListener myDataConnectionListener) {
        // If we've already got the current datalocation, there is no need to reopen it
        if (newLocation.equals(currentDataLocation))
            return;

        // Clean up any old connection
        closeConnection();

        // Set up the default connection message
        if (null == connectionMessage || 0 == connectionMessage.trim().length()) {
            // log message connection in progress
            connectionMessage = resourceManager.getFormattedString(resourcePrefix + ".please_wait",
                    new String[]{newLocation.toString()});
        }

        // Get the solution panel
        SingleSolutionPanel solutionPanel = this.getView();

        // Display the user's connection message if we have images
        if (null != backgroundImage) {
            // Three display cases: background and headline, headline only, or neither; a
            // background with no headline still takes the first case with a null headline.
            solutionPanel.displayMessage("<html>" + connectionMessage + "</html>", backgroundImage, headlineImage);
        } else if (null != headlineImage) {
            solutionPanel.displayMessage("<html>" + connectionMessage + "</html>", null, headlineImage);
        } else {
            // Reached only when both images are null, which the public overloads allow.
            solutionPanel.displayMessage("<html>" + connectionMessage + "</html>");
        }

        // Open our requested data location on a background thread
        DataSourceManager dsm = getApplication().getComponentInstance(DataSourceManager.class);
        // The new connector replaces the one closeConnection just stopped; the anonymous listener
        // in getConnectionSettingsPanel reads this field, so it must be assigned before the
        // attempt can finish.
        dataLocationConnector = new DataLocationConnector(dsm, newLocation);

        // Listen for the outcome of the connection
        dataLocationConnectionListener = myDataConnectionListener;
        // The listener removes itself when the outcome arrives, so each attempt is reported once.
        dataLocationConnector.addListener(dataLocationConnectionListener);
        // The connector is run by the shared scheduler, not on the calling thread, so this method
        // returns before the outcome is known; the listener must be added first or a fast result
        // could be missed.
        InfrequentEventScheduler.getSharedInstance().addEvent(dataLocationConnector, 5);
    }


    /**
     * Open in background with custom images
     * 
     * @param newLocation the data location to openInBackground
     * @param connectionMessage the message to display in the non-default panel display
     * @param backgroundImage (optional) the image used for the background of the panel
     * @param headlineImage (optional) the image used to overlay on the panel
     */
    public void openInBackground(DataLocation newLocation, String connectionMessage, ImageIcon backgroundImage, ImageIcon headlineImage) {
        // Just call the private one
        openInBackground(newLocation, connectionMessage, backgroundImage, headlineImage, new MyDataConnectionListener());
    }


    /**
     * Set the parameters of this solution.
     * @param solutionParams the parameters that specify the solution's settings
     */
    public void setParameters(HashMap<String, String> solutionParams) {
        // The default solution doesn't need parameters
    }


    /**
     * Returns the default html to display in the SolutionPanel.
     * This is the generic dump of setup information.
     * Uses the resources for this solution.
     */
    protected String getDefaultHtml() {
        // This rather large html page is displayed by default, and gives some help on getting things setup.
        String ret = new StringBuffer().append(
                "<html>\n" +
                        "	<body>\n" +
                        "<table cellspacing=\"0\" cellpadding=\"0\">\n" +
                        "			<tr>\n" +
                        "					<td class=\"small_text\">\n" +
                        "					" + "<br>\n" +
                        "					 ").append(resourceManager.getString("app_critic_app.splash_intro")).append("\n").append(
                "					" + "<p>\n" +
                        "					</td>\n" +
                        "			</tr>\n" +
                        "			<tr>\n" +
                        "					").append(resourceManager.getString("app_critic_app.splash_launcher_heading")).append("<br>").append(resourceManager.getString("app_critic_app.splash_launcher_step_1")).append(" ").append(resourceManager.getFormattedString("app_critic_app.splash_launcher_step_1_instruction", new String[]{"<em>" + resourceManager.getString("app_critic_app.splash_launcher_step_1_choice_config") + " &gt; " + resourceManager.getString("app_critic_app.splash_launcher_step_1_choice_diag") + "</em>"})).append("<br>").append(resourceManager.getString("app_critic_app.splash_launcher_step_2")).append(" ").append(resourceManager.getString("app_critic_app.splash_launcher_step_2_instruction")).append("<br>").append(resourceManager.getString("app_critic_app.splash_launcher_step_3")).append("  ").append(resourceManager.getFormattedString("app_critic_app.splash_launcher_step_3_instruction", new String[]{"<em>" + resourceManager.getString("app_critic_app.splash_launcher_step_3_test") + "</em>"})).append("<br>").append(resourceManager.getString("app_critic_app.splash_launcher_step_4")).append("  ").append(resourceManager.getFormattedString("app_critic_app.splash_launcher_step_4_instruction", new String[]{"<em>" + resourceManager.getString("app_critic_app.splash_launcher_step_4_ok") + "</em>"})).append("<br>").append(
                "					" + "</td>\n" +
                        "			</tr>\n" +
                        "			<tr>\n" +
                        "					" + "<td class=\"small_text\">\n").append(
                "					" + "<br>\n" +
                        "					" + "<p>\n" +
                        "					</td>\n" +
                        "			</tr>\n" +
                        "			<tr>\n" +
                        "					").append(resourceManager.getString("app_critic_app.splash_controller_heading")).append("<br>").append(resourceManager.getString("app_critic_app.splash_step_1")).append(" ").append(resourceManager.getFormattedString("app_critic_app.splash_step_1_instruction", new String[]{"<em>" + resourceManager.getString("app_critic_app.splash_step_1_choice_diag") + " &gt; " + resourceManager.getString("app_critic_app.splash_step_1_choice_config") + "</em>"})).append("<br>").append(resourceManager.getString("app_critic_app.splash_step_2")).append(" ").append(resourceManager.getFormattedString("app_critic_app.splash_step_2_instruction", new String[]{"<em>" + resourceManager.getString("app_critic_app.splash_step_2_enable") + "</em>"})).append("<br>").append(resourceManager.getString("app_critic_app.splash_step_3")).append(" ").append(resourceManager.getFormattedString("app_critic_app.splash_step_3_instruction", new String[]{"<em>" + resourceManager.getString("app_critic_app.splash_step_3_configure") + "</em>"})).append("<br>").append(resourceManager.getString("app_critic_app.splash_step_4")).append(" ").append(resourceManager.getFormattedString("app_critic_app.splash_step_4_instruction", new String[]{"<em>" + resourceManager.getString("app_critic_app.splash_step_4_diag") + "</em>"})).append("<br>").append(resourceManager.getString("app_critic_app.splash_step_5")).append("  ").append(resourceManager.getString("app_critic_app.splash_step_5_instruction")).append("<br>").append(resourceManager.getString("app_critic_app.splash_step_6")).append("  ").append(resourceManager.getString("app_critic_app.splash_step_6_instruction")).append("<br>").append("<p>").append(
                "<p>").append(resourceManager.getString("app_critic_app.splash_conclusion")).append(
                "					" + "</td>\n" +
                        "			</tr>\n" +
                        "		" + "</table>\n" +
                        "		" + "<p></p>\n" +
                        "	" + "</body>\n" +
                        "</html>").toString();
        return ret;
    }


    /**
     * Returns the encompassing application.
     *
     * @return the <code>Application</code>
     */
    protected Application getApplication() {
        return application;
    }

    // ---------- connection ----------


    /**
     * Prompts for a connection, displaying help on how to enable the users probe
     * if it appears not to be running.
     *
     * @param errorMessage the error message to display below the <code>ConnectionSettingsPanel</code>
     * @param csettings    the current connection settings
     */
    public void promptForConnection(String errorMessage, ConnectionSettings csettings) {
        // Close the connection
        closeConnection();

        // Get panel
        SingleSolutionPanel solutionPanel = getView();

        // Add it to our gradient panel
        JPanel gradientPanel = new GradientJPanel();
        // Build the layout
        FormLayout layout = new FormLayout(
                "20dlu, center:default:grow," +
                        " 20dlu");

        // Setup the builder
        PanelBuilder builder = new PanelBuilder(layout, gradientPanel);

        // Spacer
        builder.appendRow("4dlu:grow");
        // nextLine moves the builder cursor to the row just appended; every appended row is
        // followed by one so later adds land on fresh rows.
        builder.nextLine();

        // connection prompt (usually a reason for failure)
        ActiveConnectionSettingsPanel connectComponent
                = getConnectionSettingsPanel(errorMessage, csettings);

        builder.appendRow("pref");
        // Column 1 is the 20dlu margin, so content goes in the centered growing column 2.
        builder.nextColumn();  // skip 20dlu
        builder.add(connectComponent);
        builder.nextLine();

        // Spacer
        builder.appendRow("4dlu:grow");
        // Growing spacers above and below share spare height, keeping the settings panel
        // vertically centered.
        builder.nextLine();

        // optional mission control launcher
        JPanel missionControl = getMissionControlPanel();
        // The launcher section and its trailing spacer are added only when getMissionControlPanel
        // returns a panel.
        if (null != missionControl) {
            builder.appendRow("pref");
            builder.nextColumn();  // skip 20dlu
            builder.add(missionControl);
            builder.nextLine();

            // Spacer
            builder.appendRow("4dlu:grow");
            builder.nextLine();
        }

        // Replaces whatever the panel showed, including an in-progress message.
        solutionPanel.displayContent(gradientPanel);
    }


    /**
     * Creates and returns the connection settings panel. On login it tries to
     * connect, and prompts again with an error message if that fails.
     *
     * @param errorMessage the error message to display below the <code>ConnectionSettingsPanel</code>
     * @param csettings    the current connection settings
     * @return a new <code>ConnectionSettingsPanel</code>
     */
    private ActiveConnectionSettingsPanel getConnectionSettingsPanel(String errorMessage, ConnectionSettings csettings) {
        ActiveConnectionSettingsPanel ret =
                new ActiveConnectionSettingsPanel(errorMessage,
                        csettings, this, resourceManager, true) {
                    // Each login starts a new attempt; openInBackground returns early if the
                    // location equals the current one.
                    protected void onLogin(ConnectionSettings loginSettings) {
                        // Connect to the new data location on a background thread
                        DataLocation dl = loginSettings.getDataLocation();
                        // If the login is bad we'll redisplay the panel with an appropriate message.
                        openInBackground(dl, null, null, Icons.HEADLINE,
                                new MyDataConnectionListener() {

                                    /**
                                     * Called by the data location connector on a bad connection,
                                     * and this is where we retry displaying with the new settings
                                     *
                                     * @param dataLocation the current data location that we failed to connect to
                                     * @param error the reason we failed to connect
                                     */
                                    public void connectionFailed(DataLocation dataLocation, Exception error) {
                                        // Stop listening for this connection attempt
                                        dataLocationConnector.removeListener(this);
                                        // set the default error message
                                        String msg = "<html><font color='red'><b>";
                                        // UnknownHostException and ConnectException are tested
                                        // before IOException, which covers both;
                                        // HttpForbiddenException gets no own case here and falls
                                        // to a later branch.
                                        if (error instanceof HttpUnauthorizedException)
                                            msg += resourceManager.getString("profiler.connection_error.unknown_user");
                                        else if (error instanceof ConnectException)
                                            msg += error.getMessage();
                                        else if (error instanceof UnknownHostException)
                                            msg += resourceManager.getFormattedString("profiler.connection_error.unknown_host", new String[]{error.getMessage()});
                                        else if (error instanceof IOException)
                                            msg += resourceManager.getFormattedString("profiler.connection_error.cannot_connect", new String[]{error.toString()});
                                        else
                                            // Generic error with lots of help on the exception
                                            msg += resourceManager.getFormattedString("profiler.connection_error.generic_error", new String[]{error.toString()});

                                        // The message is wrapped in one html, font and bold block
                                        // so the settings panel shows it as a single red error.
                                        msg += "</b></font></html>";
                                        final String errorMsg = msg;
                                        SwingThreader.callInSwingThread(new SwingRunnable() {
                                            protected void doSwingWork() {
                                                // Prompt for connection, still keeping track of these login settings
                                                promptForConnection(errorMsg, /* try to preserve login settings */loginSettings);
                                            }
                                        });
                                    }
                                }
                        );
                    }
                };

        return ret;
    }


    /**
     *  Get the Mission Control Launcher Panel if appropriate.
     */
    private JPanel getMissionControlPanel() {
        // A missing java.vendor property becomes an empty string, so the check below simply fails
        // instead of throwing.
        String vendor = System.getProperty("java.vendor");
        if (null == vendor)
            vendor = "";
        else
            vendor = vendor.toLowerCase();
        // only on a matching vendor VM with a readable license file
        if (vendor.indexOf("bea") >= 0) {
            // The license file must exist and be readable, otherwise no panel is shown and null is
            // returned.
            File probeLicenseFile = InstallUtil.getConfigFile("license.bea");
            if (null != probeLicenseFile && probeLicenseFile.canRead()) {
                JPanel panel = new JPanel();
                panel.setOpaque(false);
                panel.setBackground(ColorsAndBorders.WHITE_WASH);
                FormLayout lay = new FormLayout(
                        "pref:grow, default, pref:grow");
                PanelBuilder build = new PanelBuilder(lay, panel);

                String message = "<html><strong>" + resourceManager.getString("profiler.mission_control.header") + "</strong><p>"
                        + resourceManager.getString("profiler.mission_control.intro") + "</p><br>"
                        + resourceManager.getString("profiler.mission_control.instructions") + "<ul><li>"
                        + resourceManager.getString("profiler.mission_control.enabling") + "</li><li>"
                        + resourceManager.getFormattedString("profiler.mission_control.launch",
                        new String[]{"<a href='launch_console'>" + resourceManager.getString("profiler.mission_control.launch_action") + "</a>"})
                        + "</li></ul>"
                        + "</p></html>";
                // Final so the anonymous label can use it; one launcher serves every click.
                final MissionControlLauncher launcher = new MissionControlLauncher(application, probeLicenseFile);
                HyperlinkLabel label = new HyperlinkLabel(message) {
                    // The label holds one link, so any clicked href launches the console
                    // regardless of its value.
                    @Override
                    public void hrefClicked(String url) {
                        // There's only one option
                        launcher.launch();
                    }
                };
                build.appendRow("pref");
                // The label spans all three columns of a single row.
                build.add(label, new CellConstraints().xywh(build.getColumn(), build.getRow(),
                        build.getColumnCount(), 1));
                build.nextLine();
                
                return panel;
            }
        }
        // Null tells promptForConnection to leave out the launcher section and its spacer.
        return null;
    }


    /**
     * Listens for the outcome of a connection attempt and handles it on the Swing thread.
     */
    private class MyDataConnectionListener implements DataLocationConnector.Listener {

        /**
         * Runs on the connector's background thread; all panel and container work is posted to the
         * Swing thread, since Swing components must be touched only there.
         */
        public void connected(final DataLocation dataLocation, final DataSource dataSource) {
            SwingRunnable swingWork = new SwingRunnable() {
                protected void doSwingWork() {
                    Solution.this.connected(dataLocation, dataSource);
                }
            };
            // Detach before handing off to the Swing thread, so this listener gets at most one
            // outcome from the connector it was registered on.
            dataLocationConnector.removeListener(this);
            SwingThreader.callInSwingThread(swingWork);
        }


        /**
         * Same threading rule as connected: removal happens here, the error display runs later on
         * the Swing thread.
         */
        public void connectionFailed(final DataLocation dataLocation, final Exception error) {
            SwingRunnable swingWork = new SwingRunnable() {
                protected void doSwingWork() {
                    Solution.this.connectionFailed(dataLocation, error);
                }
            };
            dataLocationConnector.removeListener(this);
            SwingThreader.callInSwingThread(swingWork);
        }
    }
}
