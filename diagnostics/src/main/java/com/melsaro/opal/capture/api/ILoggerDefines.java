package com.melsaro.opal.capture.api;

public interface ILoggerDefines {

	/**  Common logger category for the probe. */
	String CAPTURE_CAT   = "capture";

	/**  Common logger category for the protocol code. */
	String CLP_CAT       = "capture/clp";

	/**  Common logger category for the instrumentation initialization. */
	String CAPTURE_INST_CAT = "capture.inst";

	/**  Common logger category for the utility classes. */
	String CAPTURE_UTIL_CAT = "capture.util";

	/**  Common logger category for the native JVMTI code. */
	String CAPTURE_NATIVE_CAT = "capture.native";

	/**  Common logger category for the event handlers. */
	String CAPTURE_EVENT_CAT = "capture.event";

	/**  Common logger category for proxy registration. */
	String CAPTURE_PROXY_CAT = "capture.proxy";

	/**  Common logger category for the class loading. */
	String CAPTURE_LOAD_CAT = "capture.load";

	/**
	 * Common logger category for the recorded events dispatcher.
	 */
	String DISPATCHER_CAT = "capture.dispatcher";


	/**
	 *  Common logger category for the recorded events dispatcher.
	 */
	String APPCRITIC_CAT = "capture.dispatcher.ac";

		/**  Common logger category for the system metrics. */
	String SYSTEMMETRICS_CAT = "capture.systemmetrics";

	/**
	 * Category for metrics that are not system metrics.
	 */
	String METRICS_CAT = "capture.metrics";

		/** Common logger category for the scanner. */
	String SCANNER_CAT = "capture.scanner";

	/**  Common logger category for the public APIs and the web interface. */
	String WEB_CAT = "web";

	/**  Common logger category for the query logger */
	String QUERY_LOGGER_CAT		= "capture.logger";


}
