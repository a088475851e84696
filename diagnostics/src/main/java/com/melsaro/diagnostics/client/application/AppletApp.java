package com.melsaro.diagnostics.client.application;

import com.melsaro.diagnostics.common.logging.Loggers;

import javax.swing.JApplet;

/**
 * The applet the web pages embed. Its <code>APPLET_IMPL_CLASS</code> parameter names the
 * {@link AppletAppImpl} subclass (enterprise or profiler) that does the work.
 */
public class AppletApp extends JApplet {

    public static final String APPLET_IMPL_CLASS = "APPLET_IMPL_CLASS";

    private AppletAppImpl impl;

    public void init() {
        String implClass = getParameter(APPLET_IMPL_CLASS);
        try {
            impl = (AppletAppImpl) Class.forName(implClass).getConstructor(JApplet.class).newInstance(this);
        }
        catch (Exception e) {
            Loggers.USER_INTERFACE.severe("Cannot create applet implementation " + implClass, e);
            return;
        }
        impl.init();
    }

    public void destroy() {
        if (null != impl) {
            impl.destroy();
            impl = null;
        }
    }
}
