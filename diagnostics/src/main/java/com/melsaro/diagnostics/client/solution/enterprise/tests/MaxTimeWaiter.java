package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.common.util.MutableBoolean;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * Wait wrapper with timeout guarantee. This is to avoid the potential of unit tests simply "hanging" if
 * the condition we're waiting for never comes to pass.
 */
class MaxTimeWaiter {

    /**
     * Create a waiter that will finish waiting the specified time later.
     *
     * @param maxTime the number of milliseconds to finish waiting
     */
    public MaxTimeWaiter(long maxTime) {
        // The deadline is fixed when the waiter is created, not when start() is called. Time spent
        // between the two counts against maxTime.
        started = System.currentTimeMillis();
        waitUntil = started + maxTime;
    }

    public void start() {
        // The stop flag is also the monitor, so stop() and the check in start() cannot interleave
        // and a wake-up is not missed.
        synchronized (stopped) {
            try {
                while (!stopped.booleanValue()) {
                    long now = System.currentTimeMillis();
                    // The condition is checked at most every 200ms, so a timeout can be reported
                    // up to about 200ms after the deadline. Assert.fail throws, so the break is
                    // never reached.
                    if (now > waitUntil) {
                        Assert.fail(new StringBuffer().append("Waited for ").append(now - started).append(
                                "ms before timing out.").toString());
                        break;
                    }
                    stopped.wait(200);
                }
            } catch (InterruptedException ex) {
                // An interruption is turned into a test failure so the wait cannot end silently
                // without reporting.
                throw new AssertionFailedError(ex.getMessage());
            }
        }
    }

    public void stop() {
        synchronized (stopped) {
            stopped.setValue(true);
            stopped.notifyAll();
        }
    }

    private final long waitUntil;
    private final long started;
    private final MutableBoolean stopped = new MutableBoolean(false);
}
