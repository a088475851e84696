package com.melsaro.diagnostics.common.logging;

/**
 * This class defines categories for logging.
 *
 */
public class LoggerCategory {
    /**
     * Category names passed to the logger factory.
     */
    public static final String COMMON = "common";
    public static final String WEBSERVER = "webserver";
    public static final String SECURITY = "security";
}
