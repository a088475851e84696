package com.melsaro.diagnostics.common.util;

import java.lang.reflect.InvocationTargetException;

/**
 * A thread which exposes the exception thrown by its thread body:
 * Normal Thread drops all exceptions on the floor.
 * This one will store a reference to the Throwable
 * thrown by its subclass' overridden implementation of _run() in the
 * <code>exception</code> field.
 *
 * To use it, make sure you override _run() instead of run() when implementing
 * your own.
 *
 * Use assertSucceededWithin(milliseconds) to ensure that the thread has
 * completed within the timeout without error - if it detects an error an
 * InvocationTargetException will be thrown.
 *
 */
public class ExceptionReportingThread extends Thread {

    private volatile Throwable exception;

    public ExceptionReportingThread() {
    }

    public ExceptionReportingThread(Runnable target) {
        super(target);
    }

    public ExceptionReportingThread(ThreadGroup group, Runnable target) {
        super(group, target);
    }

    public ExceptionReportingThread(String name) {
        super(name);
    }

    public ExceptionReportingThread(ThreadGroup group, String name) {
        super(group, name);
    }

    public ExceptionReportingThread(Runnable target, String name) {
        super(target, name);
    }

    public ExceptionReportingThread(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
    }

    public ExceptionReportingThread(ThreadGroup group, Runnable target,
                                    String name, long stackSize) {
        super(group, target, name, stackSize);
    }

    /**
     * Final, so subclasses put their body in _run. Any Throwable, including Errors, is captured
     * instead of reaching the uncaught-exception handler.
     */
    public final void run() {
        try {
            _run();
        }
        catch (Throwable t) {
            // Kept in a volatile field so that the thread calling assertSucceededWithin sees it
            // after join returns.
            exception = t;
        }
    }

    public void assertSucceededWithin(long millis) throws InvocationTargetException, InterruptedException {
        // Following Thread.join, a value of 0 waits with no time limit.
        join(millis);

        if (isAlive()) {
            // A timeout is reported as an unchecked exception, separate from a failure inside the
            // thread body.
            throw new IllegalThreadStateException("Thread " + getName() +
                    " failed to complete within " + millis + "ms");
        }

        if (exception != null) {
            throw new InvocationTargetException(exception);
        }
    }

    /* by default runs the Runnable target, if any */
    protected void _run() throws Throwable {
        super.run();
    }

}
