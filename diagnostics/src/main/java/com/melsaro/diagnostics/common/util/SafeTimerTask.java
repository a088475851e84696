package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.util.TimerTask;

/**
 * An implementation of The TimerTask class.
 * Its run method is final and implemented in order to protect against various throwables thrown in customer classes.
 * Exceptions are logged (infrequently) and swallowed; Errors are logged and rethrown.
 */
public abstract class SafeTimerTask extends TimerTask {
    /**
     * Final, so subclasses cannot skip the protection and put their work in implRun.
     */
    @Override
    public final void run() {
        try {
            implRun();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Error e) {
            Loggers.COMMON.severe("Unexcepted Timer Task Error: " + e, e);
            // Errors are rethrown after logging, and they end the Timer's thread.
            throw e;
        } catch (Throwable t) {
            // Throttled to one report a minute per distinct message. The task keeps its schedule.
            Logger infrequentLogger = InfrequentLogger.getInfrequentLogger(Loggers.COMMON, "SafeTimerTask error: " + t, null, 60000L);
            infrequentLogger.severe("Received unexpected exception", t);
        }
    }

    public abstract void implRun();
}
