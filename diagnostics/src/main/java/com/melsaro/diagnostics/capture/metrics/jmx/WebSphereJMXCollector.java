package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.metrics.InitializationException;
import com.melsaro.diagnostics.common.metrics.UnsupportedServerException;

import java.util.List;
import java.util.Properties;

import javax.management.ObjectName;

/**
 * The JMX-specific implementation of a metrics collector for WebSphere. This
 * should be subclassed to create the appropriate implementation to support
 * specific versions.
 */
public abstract class WebSphereJMXCollector extends JMXCollector {

	/**
	 * MBean for WebSphere performance statistics.
	 */
	protected ObjectName perfMBean = null;

	/**
	 * MBean for WebSphere application server information.
	 */
	protected ObjectName serverMBean = null;

	/**
	 * Unsupported method required by abstract base class.
	 * 
	 * @return Throws UnsupportedOperationException if executed.
	 */
	public final String[] getAvailableMetrics() {
		throw new UnsupportedOperationException("The getAvailableMetrics method is not supported.");
	}

	/**
	 * Initializes the collector by locating the perfMBean and serverMBean.
	 * 
	 * @param props
	 *            The set of collection properties.
	 * @return True if the initialization was successful.
	 */
	protected final boolean doInitialize(Properties props) throws InitializationException {
		boolean serverStarted = false;

		try {
			// Get the perfMBean
			perfMBean = super.mbeanServer.queryNames(new ObjectName("*:type=Perf,*"), null).iterator()
					.next();

			// Check that this version is supported
			String version = perfMBean.getKeyProperty("version");
			if (!isSupportedVersion(version)) {
				throw new UnsupportedServerException("WebSphere version " + version + " is not supported by ["
						+ super.collectorName + "] collector.");
			}

			// Get the serverMBean
			serverMBean = super.mbeanServer.queryNames(new ObjectName("*:type=Server,*"), null).iterator()
					.next();

			// If the server mbean is not null, check to make sure the server is
			// in a STARTED state
			if (serverMBean != null) {
				// Only an exact "STARTED" (any case) counts; any other state makes initialization
				// return false, so callers may retry later.
				String serverState = (String) super.mbeanServer.getAttribute(serverMBean, "state");
				if ("STARTED".equalsIgnoreCase(serverState)) {
					serverStarted = true;
				}
			}
		} catch (InitializationException ie) {
			// Rethrown so that UnsupportedServerException, an InitializationException raised for
			// an unsupported version, reaches the caller instead of being reported as false.
			throw ie;
		} catch (Exception e) {
			// Any other failure is reported as an unsuccessful initialization
			return false;
		}

		// Initialization is successful if all perf mbeans were found and the
		// server is in a 'STARTED' state
		boolean isInitialized = perfMBean != null && serverMBean != null && serverStarted;

		// If (so far) initialization is successful, continue with any required
		// version-specific initialization
		if (isInitialized) {
			// Runs only after both MBeans are found and the server is started, so subclasses can
			// rely on perfMBean and serverMBean being set.
			isInitialized = doVersionSpecificInitialization();
		}

		return isInitialized;
	}

	/**
	 * Creates a metric group using the provided information.
	 */
	protected final IMetricGroup createMetricGroup(String metricGroupName, List attributes, int offset)
			throws InitializationException {

		// Names that parse as JMX ObjectNames use the generic base collector; any other name is
		// treated as a PMI module path, such as "[a][b]".
		if (isValidObjectName(metricGroupName)) {
			return super.createMetricGroup(metricGroupName, attributes, offset);
		} else {
			// Construct a version-specific metric group
			IMetricGroup metricGroup = createVersionSpecificMetricGroup(metricGroupName);

			// Set the group's attributes
			metricGroup.setAttributes(attributes, offset);

			// If there are no valid attributes, set the metric group to null
			if (metricGroup.getAttributes().length == 0) {
				// A null return tells the caller this group has nothing to collect; the attributes
				// list has already been pruned by setAttributes.
				metricGroup = null;
			}

			return metricGroup;
		}
	}

	/**
	 * Version-specific initialization.
	 */
	protected abstract boolean doVersionSpecificInitialization();

	/**
	 * Creates a metric group specific to this version.
	 */
	protected abstract IMetricGroup createVersionSpecificMetricGroup(String metricGroupName)
			throws InitializationException;

	/**
	 * Returns true if this version is supported by this implementation.
	 */
	protected abstract boolean isSupportedVersion(String version);

	public WebSphereJMXCollector(String collectorName) {
		super(collectorName);
	}
}
