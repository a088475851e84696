package com.melsaro.diagnostics.client.reporting;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.Version;

import org.jfree.util.LogTarget;

/**
 * <em class="grey">Used to connect JFreeReport to the diagnostics logging system.</em>
 */
class JFreeReportLogger implements LogTarget {
    /**
     * Convert a JFreeReport log level to the equivalent 
     * Diagnostics log level.<br>
     * See {@link LogTarget LogTarget} to view 
     * a list of JFreeReport's log levels.
     * @param jFreeReportLogLevel the JFreeReport log level to convert to
     * a diagnostics log level.
     * @return the integer value of the equivalent diagnostics log level;
     * unknown levels map to the same value as debug.
     */
    private static int getDiagnosticsLogLevel(int jFreeReportLogLevel) {
        // Only the values 0 to 3 have their own mapping; any other level falls through to the same
        // value as case 3.
        switch (jFreeReportLogLevel) {
        case 0: return 1;
        case 1: return 2;
        case 2: return 3;
        case 3: return 5;
        default: return 5;
        }
    }

    /**
     * Log a message at a particular log level;
     * if in development, log a full exception message;
     * if not in development, log an end-user-oriented
     * exception message.
     * @param jFreeReportLogLevel one of the following values
     * (re-exposed here from JFreeReport's 
     * {@link LogTarget LogTarget}):
     * <ul>
     * <li>{@link LogTarget#DEBUG LogTarget.DEBUG};</li>
     * <li>{@link LogTarget#INFO LogTarget.INFO};</li>
     * <li>{@link LogTarget#WARN LogTarget.WARN};</li>
     * <li>{@link LogTarget#ERROR LogTarget.ERROR}.</li>
     * </ul>
     * @param message the debugging/log message that we want
     * to display in case this method was called due
     * to intentionally logging something, rather than
     * catching a Throwable object to log (if both a
     * message and an exception are provided, the 
     * message displayed will be in the form:
     * "<em class="grey">[Exception message]</em> - [message]").
     * @param exception the exception whose messsage we want
     * to display if we're logging something due to catching one
     * (if both a message and an exception are provided, the 
     * message displayed will be in the form:
     * "<em class="grey">[Exception message]</em> - [message]").
     */
    public void log(int jFreeReportLogLevel, Object message, Exception exception) {
        int diagnosticsLogLevel = getDiagnosticsLogLevel(jFreeReportLogLevel);
        // Only development builds pass the exception object itself on; other builds log text
        // alone, so no stack trace reaches the log.
        if (Version.isDevelopmentVersion()) {
            Loggers.USER_INTERFACE.log(diagnosticsLogLevel,message,exception);
        }
        else {
            // With neither an exception nor a message, an empty string is still logged at the
            // mapped level.
            StringBuffer messageBuf = new StringBuffer();
            if (exception != null) {
                // If getMessage() returns null, StringBuffer appends the text "null", which makes
                // the length non-zero, so " - " still follows.
                messageBuf.append(exception.getMessage());
            }
            if (message != null) {
                // The separator appears only when both parts are present, giving "[exception
                // message] - [message]"; a message alone is logged with no leading " - ".
                if (messageBuf.length() > 0) {
                    messageBuf.append(" - ");
                }
                // The message is appended through its string form, so any non-null Object is
                // accepted.
                messageBuf.append(message);
            }

            Loggers.USER_INTERFACE.log(diagnosticsLogLevel,messageBuf.toString());
        }
    }

    /**
     * Log a message at a particular log level.
     * @param jFreeReportLogLevel one of the following values
     * (re-exposed here from JFreeReport's 
     * {@link LogTarget LogTarget}):
     * <ul>
     * <li>{@link LogTarget#DEBUG LogTarget.DEBUG};</li>
     * <li>{@link LogTarget#INFO LogTarget.INFO};</li>
     * <li>{@link LogTarget#WARN LogTarget.WARN};</li>
     * <li>{@link LogTarget#ERROR LogTarget.ERROR}.</li>
     * </ul>
     * @param message the debugging/log message that we want
     * to display.
     */
    public void log(int jFreeReportLogLevel, Object message) {
        // No exception is involved here, so the message goes through unchanged in both development
        // and other builds.
        int diagnosticsLogLevel = getDiagnosticsLogLevel(jFreeReportLogLevel);
        Loggers.USER_INTERFACE.log(diagnosticsLogLevel,message);
    }
}
