/*
 * Runs listener notifications on the Swing event dispatch thread. Each notification is wrapped in
 * a SwingRunnable and queued with invokeLater. notifyListener therefore returns before the
 * listener runs, and listeners see events in queue order on that one thread.
 */
package com.melsaro.diagnostics.client.gui.swing.util;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.ExceptionStackTraceFormatter;
import com.melsaro.diagnostics.common.util.listenable.EventListenable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SwingEventListenable<T> extends EventListenable<T> {

    private static final boolean DEBUG = false;
    private static CycleGuard cycleGuard;

    public SwingEventListenable(Class<T> iface, int numberPreviousValuesToCache) {
        super(iface, numberPreviousValuesToCache);        
    }

    /**
     * Failures from the listener are logged inside the queued work rather than thrown to the
     * caller, since the call happens later on another thread; the declared exceptions come from
     * the overridden signature.
     */
    protected void notifyListener(final T listener, final Method method, final Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        final ExceptionStackTraceFormatter.StackTrace howWeGotHere = null;
        SwingRunnable swingWork = new SwingRunnable() {
            protected void doSwingWork() {
                try {
                    SwingEventListenable.super.notifyListener(listener, method, args);
                } catch (Exception e) {
                    String message = "Unable to notify listener: " + listener + " for event: " + method.toString() + ". ";
                    if (howWeGotHere != null) {
                        message += " Originally invoked from: " + ExceptionStackTraceFormatter.getExceptionString(howWeGotHere);
                    }
                    Loggers.USER_INTERFACE.severe(message, e);
                }
            }
        };
        SwingThreader.callInSwingThreadLater(swingWork);
    }

    /**
     * Logs the failure together with the listener at severe level.
     */
    public boolean handleException(T t, Throwable e) {
        Loggers.USER_INTERFACE.severe("Exception processing event: " + t, e);
        return true;
    }
}
