/*
 * Base for a periodic task: each implRun sleeps for loggingInterval milliseconds and then has the
 * subclass write out metrics from the monitor.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.util.StateRunnable;

import java.io.IOException;

public abstract class AbstractMetricLogger extends StateRunnable {
    protected Monitor monitor = null;
    protected long loggingInterval;

    public AbstractMetricLogger( Monitor monitor, long loggingInterval ) {
        super( true );
        this.monitor = monitor;
        this.loggingInterval = loggingInterval;
    }

    /**
     * Leaves monitor null and the interval at Long.MAX_VALUE, so setMonitor and setLoggingInterval
     * must be called before running.
     */
    public AbstractMetricLogger() {
        this( null, Long.MAX_VALUE );
    }

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    public void setLoggingInterval(long loggingInterval) {
        this.loggingInterval = loggingInterval;
    }

/**
 *  Run every loggingInterval millis
 */
    @Override
    public boolean implRun() {
        try {
            Thread.sleep( loggingInterval );
        } catch (InterruptedException ie) {
            // An interrupted sleep skips logging for this round and still returns true.
            return true;
        }
        try {
            logMetrics();
            return true;
        } catch (IOException ioe) {
            return false;
        }

    }

    public abstract void logMetrics() throws IOException;
}
