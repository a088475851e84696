package com.melsaro.diagnostics.common.logging.simple;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Sends log output to the console.
 */
public class StdoutLogger extends FileLogger {
	public static final String LOG_SUFFIX = "StdoutLogger";
	public StdoutLogger(PropertiesUtil properties) throws IOException {
		// A null install directory is passed, since console output needs no log directory.
		super(properties,null);
	}

	@Override
	protected String getPropertySuffix() {
		return LOG_SUFFIX;
	}

	@Override
	protected PrintWriter createWriter(PropertiesUtil properties) {
		return createStdoutWriter();
	}
	
	/**
	 * @param cat
	 * @param debug - if true, no logs will be sent to anything but stdout, and all log levels will be enabled.
	 *                if false, logs will be sent based on the current logging configuration.
	 * @return A logger that sends only to stdout.
	 */
    public static Logger getLogger(Object cat, boolean debug) {
        if (debug) {
            try {
                final PropertiesUtil pu = new PropertiesUtil();
                // Every level from DEBUG upward is enabled for logging.
                pu.setProperty(LOG_SUFFIX + ".lowest_logging_level",
                				"DEBUG");
                // The printing level is OFF.
                pu.setProperty(LOG_SUFFIX + ".lowest_printing_level",
                				"OFF");
                return new StdoutLogger(pu).getLog(cat);
            } catch (IOException e) {
            	//do nothing
            }
        }
        return LoggerManager.getLogger(cat);
    }
}
