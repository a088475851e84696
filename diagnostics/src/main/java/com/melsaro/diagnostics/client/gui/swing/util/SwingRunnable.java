/*
 * Base for Swing work that sets the thread's context class loader to the subclass's loader, then
 * runs doSwingWork and logs any Throwable instead of letting it escape run.
 */
package com.melsaro.diagnostics.client.gui.swing.util;

import com.melsaro.diagnostics.common.logging.Loggers;

public abstract class SwingRunnable implements Runnable {
    protected abstract void doSwingWork();

    public final void run() {
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try {
            doSwingWork();
        } catch (Throwable e) {
            Loggers.USER_INTERFACE.severe(e, e);
        }
    }
}
