package com.melsaro.diagnostics.client.util;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the user's default browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Hands the URL to the desktop's browser; a failure is logged, not thrown.
     */
    public static void launchBrowser(String url) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Loggers.USER_INTERFACE.warning("No browser available to open " + url);
                return;
            }
            Desktop.getDesktop().browse(new URI(url));
        }
        catch (Exception e) {
            Loggers.USER_INTERFACE.warning("Could not open browser on " + url, e);
        }
    }
}
