/*
 * Adapts the shared WebSphere collector to version 5 by accepting only versions starting with "5"
 * and building WebSphere5MetricGroup instances. If the MBeanServer's class name starts with
 * "mx4j", it passes a flag so groups read statistics through the com.ibm.ws.pmi.stat classes.
 */
package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.metrics.InitializationException;

/**
 * Collects configured JMX metrics on WebSphere Enterprise Edition version 5 using
 * the application server's MBeanServer.
 */
public class WebSphere5JMXCollector extends WebSphereJMXCollector {

	private static final String DEFAULT_NAME = "WAS5";

	/**
	 * Stays false until doVersionSpecificInitialization runs, so groups created before that use
	 * the default package.
	 */
	private boolean mustUseVersion6PmiStatPackage = false;



	public WebSphere5JMXCollector() {
		super(DEFAULT_NAME);
	}
	
	
	protected final boolean isSupportedVersion(String version) {
		// A null version is rejected; "5.1" passes and "6.0" fails.
		return (version != null ? version.startsWith("5") : false);
	}

	
	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.capture.metrics.jmx.WebSphereJMXCollector#doVersionSpecificInitialization()
	 */
	protected final boolean doVersionSpecificInitialization() {

		// Needs mbeanServer already set, or this throws NullPointerException.
		if (mbeanServer.getClass().getName().startsWith("mx4j")) {
			// Workaround for mx4j issue
			mustUseVersion6PmiStatPackage = true;
		}
		
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.capture.metrics.jmx.WebSphereJMXCollector#createVersionSpecificMetricGroup(java.lang.String)
	 */
	protected final IMetricGroup createVersionSpecificMetricGroup(String name) throws InitializationException {
		return new WebSphere5MetricGroup(name, mbeanServer, perfMBean, serverMBean, mustUseVersion6PmiStatPackage);
	}

	

}
