package com.melsaro.diagnostics.client.application;

import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.resources.Icons;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Hosts an {@link Application} in a frame of its own. {@link #init()} creates and starts the
 * application, then builds the frame around the default solution; the caller shows the frame.
 */
public abstract class FramedApp extends JFrame {

    private Application application;

    private boolean initialized;

    protected FramedApp(String title) {
        super(title);
    }

    /**
     * Creates the application this frame hosts.
     */
    protected abstract Application createApplication();

    /**
     * The environment the application sees through this frame.
     */
    protected abstract ExternalEnvironment getExternalEnvironment();

    /**
     * Creates and starts the application and builds the frame; later calls do nothing.
     */
    public synchronized void init() {
        if (initialized) {
            return;
        }
        application = createApplication();
        application.registerComponentInstance(ExternalEnvironment.class, getExternalEnvironment());
        application.start();
        build();
        initialized = true;
    }

    public synchronized boolean isInitalized() {
        return initialized;
    }

    /**
     * Sizes the frame and lays out its content around the default solution. Closing the frame
     * ends the program.
     */
    protected void build() {
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        if (null != Icons.DIAGNOSTICS_LOGO) {
            setIconImage(Icons.DIAGNOSTICS_LOGO.getImage());
        }
        getApplication().buildContentPane(getContentPane(), getApplicationNavigator().getDefaultSolution());
        setSize(getInitialSize());
        setLocationRelativeTo(null);
    }

    public Dimension getInitialSize() {
        return new Dimension(1024, 768);
    }

    public Application getApplication() {
        return application;
    }

    public ApplicationNavigator getApplicationNavigator() {
        return application.getComponentInstance(ApplicationNavigator.class);
    }
}
