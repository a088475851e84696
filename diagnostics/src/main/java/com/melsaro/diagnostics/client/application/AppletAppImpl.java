package com.melsaro.diagnostics.client.application;

import com.melsaro.diagnostics.client.application.enterprise.SessionDataWrapper;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * Hosts an {@link Application} in an applet ({@link AppletApp} loads the subclass named by its
 * <code>APPLET_IMPL_CLASS</code> parameter). The applet is the application's external
 * environment; the solution opens the profiler functions of the server the applet came from.
 */
public abstract class AppletAppImpl implements ExternalEnvironment {

    /**
     * The applet parameter holding the user's session data, in its query-string form.
     */
    public static final String SESSION_DATA_PARAM = "session_data";

    protected final JApplet applet;

    protected Application application;

    protected AppletAppImpl(JApplet applet) {
        this.applet = applet;
    }

    /**
     * Creates the application this applet hosts.
     */
    protected abstract Application createApplication();

    /**
     * The URL the server address is taken from.
     */
    protected abstract URL getBaseURL();

    /**
     * Creates and starts the application, lays out the applet around the default solution and
     * opens the view.
     */
    public void init() {
        application = createApplication();
        application.registerComponentInstance(ExternalEnvironment.class, this);
        application.start();
        application.buildContentPane(applet.getContentPane(), getApplicationNavigator().getDefaultSolution());
        openView();
    }

    /**
     * Stops and disposes the application.
     */
    public void destroy() {
        if (null != application) {
            application.stop();
            application.dispose();
            application = null;
        }
    }

    /**
     * Opens the default solution on the profiler functions of the server at the base URL.
     */
    protected void openView() {
        try {
            getApplicationNavigator().getDefaultSolution().openInBackground(new URL(getBaseURL(), "/profiler"));
        }
        catch (MalformedURLException e) {
            Loggers.USER_INTERFACE.warning("Unexpected problem with URL: " + getBaseURL(), e);
        }
    }

    /**
     * Registers the session data the page passed in the session data parameter, if any.
     */
    protected void registerSessionWithApplication(Application theApplication) {
        String sessionData = applet.getParameter(SESSION_DATA_PARAM);
        if (null != sessionData && 0 != sessionData.trim().length()) {
            theApplication.registerComponentInstance(SessionDataWrapper.class, new SessionDataWrapper(sessionData));
        }
    }

    public ApplicationNavigator getApplicationNavigator() {
        return application.getComponentInstance(ApplicationNavigator.class);
    }

    //! ExternalEnvironment Methods

    public Frame getFrame() {
        return JOptionPane.getFrameForComponent(applet);
    }

    public void visitExternalURL(String url) {
        try {
            applet.getAppletContext().showDocument(new URL(getBaseURL(), url), "_blank");
        }
        catch (MalformedURLException e) {
            Loggers.USER_INTERFACE.warning("Received invalid URL: " + url, e);
        }
    }

    public URL getServerURL() {
        return getBaseURL();
    }

    public void showStatus(String status) {
        applet.showStatus(status);
    }
}
