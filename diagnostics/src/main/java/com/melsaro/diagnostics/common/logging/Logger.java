package com.melsaro.diagnostics.common.logging;

/**
 * A logger for one category.  Levels: 1 = severe, 2 = warning, 3 = info, 5 = debug; a logger
 * enabled for a level also takes every lower-numbered level.
 */
public interface Logger {

    /** Logs at the given level. */
    public void log(int level, Object message, Throwable t);

    /** Logs at the given level. */
    public void log(int level, Object message);

    /** Logs at SEV1 level. */
    public void severe(Object message);

    /** Logs at SEV1 level. */
    public void severe(Object message, Throwable t);

    /** Logs at SEV2 level. */
    public void warning(Object message);

    /** Logs at SEV2 level. */
    public void warning(Object message, Throwable t);

    /** Logs at SEV3 level. */
    public void info(Object message);

    /** Logs at IO level. */
    public void io(Object message);

    /** Logs at SEV5 (Debug) level. */
    public void debug(Object message);

    /** Logs at SEV5 (Debug) level. */
    public void debug(Object message, Throwable t);

    /** DeveloperModeLogger. */
    public void dev(Object message);

    /**
     * @param logLvl logging level to be tested.
     * @return true if logging at logLvl is enabled.
     */
    public boolean isEnabledFor(int logLvl);
}
