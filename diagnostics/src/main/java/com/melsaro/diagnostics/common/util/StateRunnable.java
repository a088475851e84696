/*
 * Runs implRun repeatedly on its own thread through a READY, RUNNING, STOPPING, STOPPED lifecycle,
 * with every state change made under stateLock. start calls implRunInit and launches the thread,
 * then blocks until run has marked the state RUNNING; run loops until implRun returns false or
 * stop sets STOPPING, treating ordinary exceptions as restarts of the loop. Subclasses implement
 * implRun and may override implRunInit and implStop.
 */
package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;

abstract public class StateRunnable implements Runnable {

    private static final int S_READY = 1;
    private static final int S_RUNNING = 2;
    private static final int S_STOPPING = 3;
    private static final int S_STOPPED = 4;
    private int state = S_READY;

    private Thread thread = null;
    private final boolean isDaemon;
    private long numRestarts = 0;
    private final Object stateLock = new Object();

    /**
     * Static, so one handler set through setTooManyResetsShutdownHandler is shared by every
     * instance.
     */
    private static DiagnosticsProcess shutdownHandler = null;

    // Number of restarts after which the shutdown handler, if set, is asked
    // to shut the process down instead of restarting the loop again.
    private static final long MAX_RESTARTS_BEFORE_SYSTEM_EXIT = 1000000L;

    public StateRunnable() {
        this.isDaemon = false;
    }

    public StateRunnable(boolean daemon) {
        this.isDaemon = daemon;
    }

    public final void start() {
        start(null);
    }

    public final void start(String threadName) {
        synchronized (stateLock) {
            // Only the first start creates a thread; later calls skip this and return once the
            // state has left READY.
            if (state == S_READY) {

                if (!implRunInit()) {
                    // STOPPED ends the wait loop below at once, so a failed init returns without
                    // starting a thread.
                    state = S_STOPPED;
                    return;
                }

                if (null == threadName) {
                    thread = new Thread(this);
                } else {
                    thread = new Thread(this, threadName);

                }
                thread.setDaemon(isDaemon);
                thread.start();
            }

            // wait until the thread has started running
            while (state == S_READY) {
                try {
                    // wait releases stateLock, letting run take it to set RUNNING and notify.
                    stateLock.wait();
                } catch (InterruptedException ie) {
                    // ignore 
                }
            }
        }
    }

    public final void setThreadName(String name) {
        synchronized (stateLock) {
            if (null != thread) {
                thread.setName(name);
            }
        }
    }

    public final void run() {
        // signal start() that the thread is running
        synchronized (stateLock) {
            state = S_RUNNING;
            stateLock.notifyAll();
        }

        try {

            // shouldStop is checked before each call, so implRun must return, or react to the
            // interrupt sent by stop, for the loop to end.
            while (!shouldStop()) {
                try {
                    if (!implRun()) {
                        break;
                    }
                } catch (ThreadDeath td) {
                    // let thread termination pass through
                    throw td;
                } catch (Error e) {
                    // an Error indicates that the Java VM is in trouble;
                    // log it and do not restart the loop
                    Loggers.COMMON.severe("Unexpected Error [" + e + "] occurred in thread [" +
                            thread.getName() + "]", e); 
                    throw e;
                } catch (Throwable t) {
                    // Only this thread changes the count; the loop continues after every restart,
                    // including after the shutdown handler has been asked to stop.
                    ++numRestarts;
                    // too many restarts: ask the shutdown handler to stop the process
                    final DiagnosticsProcess shutdownHandler = getShutdownHandler();
                    // The handler is used only after more than a million restarts; until then each
                    // failure is logged through InfrequentLogger under a key built from this
                    // object's hashCode.
                    if (null != shutdownHandler && numRestarts > MAX_RESTARTS_BEFORE_SYSTEM_EXIT) {
                        shutdownHandler.shutdown(new DiagnosticsProcess.ShutdownReason() {
                            @Override
                            public void logShutdownReason() {
                                Loggers.COMMON.severe("Shuting down due to to many restarts [" +
                                        numRestarts + "] of thread [" + thread.getName() +
                                        "]. Received unexpected exception ", t);
                            }
                        });
                    } else {
                        Logger il = InfrequentLogger.getInfrequentLogger(Loggers.COMMON,
                                "thread " + hashCode() + " restarted", null, 60000);
                        il.severe("Restart [" + numRestarts + "] of thread [" + thread.getName() +
                                "]. Received unexpected exception ", t);
                    }
                }
            }
        } finally {
            try {
                // When the loop ends by itself or by an error, this moves RUNNING to STOPPING and
                // calls implStop; after an outside stop the state is already STOPPING, so it
                // returns and implStop is not run twice.
                stop(false);
            } catch (InterruptedException ie) {
                // ignore we have been stopped for some reason
            }
        }

        synchronized (stateLock) {
            // Callers waiting in stop(true) wake here.
            state = S_STOPPED;
            stateLock.notifyAll();
        }

    }

    public final void stop(boolean waitForStop) throws InterruptedException {
        synchronized (stateLock) {
            // Calling stop before start, or a second time, has no effect.
            if (state != S_RUNNING) {
                return;
            }

            state = S_STOPPING;
            thread.interrupt();
            if (waitForStop) {
                // wait releases the lock, which run needs to set STOPPED; implStop runs only after
                // that.
                while (state != S_STOPPED) {
                    stateLock.wait();
                }
            }
            implStop();
        }
    }

    public boolean shouldStop() {
        synchronized (stateLock) {
            return state == S_STOPPING;
        }
    }

    public String getName() {
        return thread.getName();
    }

    abstract protected boolean implRun();

    protected boolean implRunInit() {
        return true;
    }

    protected void implStop() { /* empty implementation */ }

    public static synchronized void setTooManyResetsShutdownHandler(DiagnosticsProcess shutdownHandler) {
        StateRunnable.shutdownHandler = shutdownHandler;
    }

    private static synchronized DiagnosticsProcess getShutdownHandler() {
        return shutdownHandler;
    }
}
