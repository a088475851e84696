package com.melsaro.diagnostics.client.util;

import com.melsaro.diagnostics.common.modules.monitoring.AbstractMetricLogger;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.Monitor;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;

/**
 * Global singleton metric monitor.  Instantiates a singleton instance of a monitor in
 * the static initializer and provides a static getter for easy reference.
 */
public class MetricMonitor {

	private static Monitor monitor;

	static {
		boolean logMetrics = true;

		// When reading the property is not permitted, metrics logging is turned off instead of
		// failing the static initializer.
		SecurityManager security = System.getSecurityManager();

		if (security != null) {
			try {
				security.checkPropertyAccess("com.melsaro.diagnostics.ui.log_metrics");
			} catch (Exception e) {
				logMetrics = false;
			}
		}

		if (logMetrics) {
			// Boolean.getBoolean is true only when the property equals "true", ignoring case; an
			// unset property means no logging.
			logMetrics = Boolean.getBoolean("com.melsaro.diagnostics.ui.log_metrics");
		}
			
		if (logMetrics) {
			monitor = new Monitor();
			monitor.start(new PropertiesUtil());
		} else {
			// A monitor is always created, so getMetricMonitor never returns null; this logger
			// simply discards metrics.
			monitor = new Monitor(new NullMetricLogger());
		}
	}
		
	public static final IMonitor getMetricMonitor() {
		return monitor;
	}
	
	private static class NullMetricLogger extends AbstractMetricLogger {
		public void logMetrics() throws IOException {
			// don't log anything
		}
	}
}
