package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.metrics.CollectionFailedException;
import com.melsaro.diagnostics.common.metrics.InitializationException;
import com.melsaro.opal.capture.JavaProbe;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Metric group for a WebSphere 6 PMI module, whose statistics are read through
 * the Perf MBean using JMX.
 */
public class WebSphere6MetricGroup extends WebSphereMetricGroup {
	/**
	 * Logger for tracing important runtime information.
	 */
	private static final Logger logger = JavaProbe.getLogFactory().getLog(
			"com.melsaro.diagnostics.capture.metrics.jmx");

	/**
	 * Assists in determining if static initialization was successful or not.
	 */
	private static boolean staticsInitialized = false;

	// com.ibm.websphere.pmi.stat.WSStats constants
	private static final String STATS_CLASSNAME = "com.ibm.websphere.pmi.stat.WSStats";
	private static final String STATS_GET_STATISTIC_METHODNAME = "getStatistic";
	/**
	 * Resolved while the class initializes, so a missing class here throws NoClassDefFoundError
	 * and the class fails to load, rather than falling into the static block's catch.
	 */
	private static final Class[] STATS_GET_STATISTIC_SIGNATURE = { loadClass("java.lang.String") };
	private static Method STATS_GET_STATISTIC_METHOD = null;

	// com.ibm.websphere.pmi.stat.StatDescriptor constants
	private static final String STAT_DESCRIPTOR_CLASSNAME = "com.ibm.websphere.pmi.stat.StatDescriptor";
	/**
	 * Takes a single String[] holding the module path; stays null if static initialization fails,
	 * which the constructor checks through staticsInitialized.
	 */
	private static Constructor STAT_DESCRIPTOR_CONSTRUCTOR = null;

	// Perf MBean operation constants
	private static final String GET_STATS_ARRAY_METHODNAME = "getStatsArray";
	/**
	 * Signature strings for MBeanServer.invoke; they must match the order of getStatsArrayParams:
	 * the StatDescriptor array first, then the Boolean.
	 */
	private static final String[] GET_STATS_ARRAY_SIGNATURE = { "[Lcom.ibm.websphere.pmi.stat.StatDescriptor;",
			"java.lang.Boolean" };

	/**
	 * Maps statistic class names to an instance of StatisticAccessor which can
	 * be used to extract a value from the statistic using the correct accessor.
	 */
	private static final Map STATISTIC_ACCESSORS = new HashMap(7);

	static {
		// Any failure here only logs and leaves staticsInitialized false, so every later
		// constructor call throws InitializationException instead of using null reflection
		// handles.
		try {
			// Initialize all static class references
			STATS_GET_STATISTIC_METHOD = Class.forName(STATS_CLASSNAME).getMethod(STATS_GET_STATISTIC_METHODNAME,
					STATS_GET_STATISTIC_SIGNATURE);
			STAT_DESCRIPTOR_CONSTRUCTOR = Class.forName(STAT_DESCRIPTOR_CLASSNAME).getConstructor(
					loadClass("[Ljava.lang.String;"));

			// Initialize the statistic accessors
			STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.AverageStatisticImpl", new StatisticAccessor("getMean"));
			// Keys are exact runtime class names; a statistic of any other class (a subclass
			// included) has no accessor and is skipped during collection.
			STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.BoundaryStatisticImpl", new StatisticAccessor(
					"getUpperBound"));
			STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.BoundedRangeStatisticImpl", new StatisticAccessor("getCurrent"));
			STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.CountStatisticImpl", new StatisticAccessor("getCount"));
			STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.DoubleStatisticImpl", new StatisticAccessor("getDouble"));
			STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.RangeStatisticImpl", new StatisticAccessor("getCurrent"));
			STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.TimeStatisticImpl", new StatisticAccessor("getMean"));

			// Statics are initialized successfully
			staticsInitialized = true;
		} catch (Throwable t) {
			logger.warning("Failure in static initialization block.", t);
		}
	}

	private final String groupName;

	private String[] attributes;
	/**
	 * Index into the shared values array where this group's first attribute is written; attribute
	 * i lands at values[i + offset].
	 */
	private int offset = 0;
	private MBeanServer mbeanServer;
	private ObjectName perfMBean;
	private Object[] getStatsArrayParams;

	public String getName() {
		return groupName;
	}

	/**
	 * The given list is modified in place: attributes without a matching statistic are removed.
	 * Returns an empty array when the module has no stats or the lookup fails.
	 */
	public String[] setAttributes(List attributes, int offset) {
		this.offset = offset;
		validate(attributes);
		return this.attributes;
	}
	
	public String[] getAttributes() {
		return this.attributes;
	}

	/**
	 * values must hold at least offset + attributes.length entries. Slots for missing statistics
	 * or unknown types are left unchanged, and a failed getter writes NaN.
	 */
	public void collect(double[] values) throws CollectionFailedException {
		try {
			Object[] stats = (Object[]) mbeanServer.invoke(perfMBean, GET_STATS_ARRAY_METHODNAME,
					getStatsArrayParams, GET_STATS_ARRAY_SIGNATURE);
			// If there are no stats or are not available for this resource
			// bundle, simply return
			if (stats == null || stats.length == 0 || stats[0] == null) {
				// An empty result is not a failure: nothing is written and no exception is thrown.
				return;
			}

			for (int i = 0; i < attributes.length; i++) {
				// Retrieve the statistic by name
				Object statistic = STATS_GET_STATISTIC_METHOD.invoke(stats[0], attributes[i]);

				// If the statistic exists
				if (statistic != null) {
					// Does an accessor for this type exist?
					StatisticAccessor accessor = (StatisticAccessor) STATISTIC_ACCESSORS.get(statistic.getClass()
							.getName());
					// Only types registered in STATISTIC_ACCESSORS are read; unknown types leave
					// their slot unchanged.
					if (accessor != null) {
						// Extract the value of the statistic
						values[i + offset] = accessor.getValue(statistic);
					}
				}
			}
		} catch (Exception e) {
			// Any reflection or JMX failure stops the loop, so slots already written in this call
			// keep their new values.
			throw new CollectionFailedException("Failed collecting metrics for [" + groupName + "]", e);
		}
	}

	/**
	 * Keeps only those attributes that name statistics available for this
	 * module and removes the others from the given list.
	 */
	private void validate(List attributes) {
		// Assume no valid attributes until the module's statistics are
		// resolved.
		this.attributes = new String[0];

		try {
			Object[] stats = (Object[]) mbeanServer.invoke(perfMBean, GET_STATS_ARRAY_METHODNAME,
					getStatsArrayParams, GET_STATS_ARRAY_SIGNATURE);
			// If there are no stats or no stats available for this resource
			// bundle, return invalid
			if (stats == null || stats.length == 0 || stats[0] == null) {
				logger.info("Metric group '" + groupName + "' will be ignored (no stats found)");
				return;
			}

			logger.debug("Metric group '" + groupName + "' has been resolved");

			// Reflectively determine what statistics are available
			Method statsGetStatisticNamesMethod = stats[0].getClass().getMethod("getStatisticNames", null);
			String[] statisticNames = (String[]) statsGetStatisticNamesMethod.invoke(stats[0], null);

			// Remove invalid attributes
			Iterator it = attributes.iterator();
			while (it.hasNext()) {
				if (!isValidAttribute(statisticNames, (String) it.next())) {
					it.remove();
				}
			}

			// Store the valid attributes
			this.attributes = (String[]) attributes.toArray(new String[attributes.size()]);
			for (int i = 0; i < this.attributes.length; i++) {
				logger.debug("Metric [" + (i + offset) + "] " + groupName + "." + this.attributes[i] + " is valid.");
			}

		} catch (Throwable t) {
			// Any failure while querying the statistics leaves the group
			// without valid attributes, just like the case where no stats
			// are found.
			logger.info("Metric group '" + groupName + "' will be ignored (" + t + ")");
		}
	}

	/**
	 * Returns true if the attribute is one of the given statistic names.
	 * 
	 * @return true if the attribute is valid, false otherwise.
	 */
	private boolean isValidAttribute(String[] statisticNames, String attributeName) {
		// A null names array matches nothing, so every attribute is removed.
		for (int i = 0; statisticNames != null && i < statisticNames.length; i++) {
			// Matching is exact and case-sensitive; a null attributeName throws
			// NullPointerException, which validate catches and treats as a failed group.
			if (attributeName.equals(statisticNames[i])) {
				return true;
			}
		}

		return false;
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns a checked exception into an Error so it can be used in static field
			// initializers.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public WebSphere6MetricGroup(String metricGroupName, MBeanServer mbeanServer, ObjectName perfMBean)
			throws InitializationException {

		// Throw an exception if the statics didn't initialize successfully
		if (staticsInitialized == false) {
			throw new InitializationException("Failed to initialize class " + getClass());
		}

		groupName = metricGroupName;
		this.mbeanServer = mbeanServer;
		this.perfMBean = perfMBean;

		try {
			// Pre-build the array of StatDescriptor params
			Object sdArray = Array.newInstance(Class.forName(STAT_DESCRIPTOR_CLASSNAME), 1);
			Array.set(sdArray, 0, STAT_DESCRIPTOR_CONSTRUCTOR.newInstance(new Object[] { getModuleNameAsPath(groupName) }));
			getStatsArrayParams = new Object[] { sdArray, new Boolean(false) };
		} catch (Exception e) {
			// Re-throw all exceptions from building the parameters as
			// InitializationExceptions
			throw new InitializationException("Failed to construct an instance of " + getClass(), e);
		}
	}
}
