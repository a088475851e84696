package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.metrics.InitializationException;

/**
 * Collects configured JMX metrics on WebSphere Enterprise Edition version 6 using
 * the application server's MBeanServer.
 */
public class WebSphere6JMXCollector extends WebSphereJMXCollector {

	private static final String DEFAULT_NAME = "WAS6";

	
	public WebSphere6JMXCollector() {
		super(DEFAULT_NAME);
	}


	protected final boolean isSupportedVersion(String version) {
		// Matches any version string starting with "6"; null is unsupported.
		return (version != null ? version.startsWith("6") : false);
	}

	
	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.capture.metrics.jmx.WebSphereJMXCollector#doVersionSpecificInitialization()
	 */
	protected final boolean doVersionSpecificInitialization() {
		// JMXCollector.initialize already sets the context class loader the mx4j workaround needs.
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.capture.metrics.jmx.WebSphereJMXCollector#createVersionSpecificMetricGroup(java.lang.String)
	 */
	protected final IMetricGroup createVersionSpecificMetricGroup(String name) throws InitializationException {
		return new WebSphere6MetricGroup(name, mbeanServer, perfMBean);
	}

	

}
