package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.metrics.CollectionFailedException;
import com.melsaro.diagnostics.common.metrics.InitializationException;
import com.melsaro.opal.capture.JavaProbe;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Represents a group of JMX metrics for WebSphere Enterprise Edition version 5.
 */
public class WebSphere5MetricGroup extends WebSphereMetricGroup {

	private static final Logger 
				logger 				= JavaProbe.getLogFactory().getLog("com.melsaro.diagnostics.capture.metrics.jmx");
	
	// Whether or not the static initialization block was successful
	private static boolean staticsInitialized 	= false;
	
	// Some WAS internal classes, methods, and method signatures
	private static final String STATS_CLASSNAME 					= "com.ibm.websphere.pmi.stat.Stats";
	private static final String STATS_GET_STATISTIC_METHODNAME 		= "getStatistic";
	private static final Class[] STATS_GET_STATISTIC_SIGNATURE 		= new Class[] { int.class };
	/**
	 * Not final, because a constructor may replace it with the StatsImpl method. It is shared by
	 * all instances, so that replacement affects every group.
	 */
	private static       Method  STATS_GET_STATISTIC_METHOD 		= null;
	
	private static final String STAT_DESCRIPTOR_CLASSNAME 			= "com.ibm.websphere.pmi.stat.StatDescriptor";
	private static       Constructor STAT_DESCRIPTOR_CONSTRUCTOR 	= null;
	
	private static final String MBEAN_STAT_DESCRIPTOR_CLASSNAME		= "com.ibm.websphere.pmi.stat.MBeanStatDescriptor";
	private static       Constructor MBEAN_STAT_DESCRIPTOR_CONSTRUCTOR	= null;
	
	private static final String GET_STATS_OBJECT_METHODNAME 		= "getStatsObject";
	private static final String[] GET_STATS_OBJECT_SIGNATURE 		= new String[] { MBEAN_STAT_DESCRIPTOR_CLASSNAME, "java.lang.Boolean" };

	// Use this map to map the statistic implementation class to a StatisticAccessor
	// That is, if we know the object returned by "getStatistic" on a Stats object is of type
	// "AverageStatisticImpl" then we know that we can use the "getMean" method to get the
	// data we need for the resulting metric value. There are several classes of metrics. So
	// this map dictates which of those classes will work with this implementation, and which
	// accessor method to use to return the current double value.
	
	private static final Map STATISTIC_ACCESSORS = new HashMap(7);
	
    private  static java.lang.Class stringArrayClass, objectNameClass;
    
	// Static block to initialize the accessors
	static {
		// If anything here fails, staticsInitialized stays false and every constructor throws
		// InitializationException.
		try {
			STATS_GET_STATISTIC_METHOD = Class.forName(STATS_CLASSNAME).getMethod(STATS_GET_STATISTIC_METHODNAME, STATS_GET_STATISTIC_SIGNATURE);
			Class statDescriptorClass = Class.forName(STAT_DESCRIPTOR_CLASSNAME);
			STAT_DESCRIPTOR_CONSTRUCTOR = statDescriptorClass.getConstructor(stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")));
			MBEAN_STAT_DESCRIPTOR_CONSTRUCTOR = Class.forName(MBEAN_STAT_DESCRIPTOR_CLASSNAME).getConstructor(objectNameClass != null ? objectNameClass : (objectNameClass = loadClass("javax.management.ObjectName")), statDescriptorClass);
			STATISTIC_ACCESSORS.put("com.ibm.websphere.pmi.stat.AverageStatisticImpl",        new StatisticAccessor("getMean"));			
			STATISTIC_ACCESSORS.put("com.ibm.websphere.pmi.stat.BoundaryStatisticImpl",       new StatisticAccessor("getUpperBound"));			
			STATISTIC_ACCESSORS.put("com.ibm.websphere.pmi.stat.BoundedRangeStatisticImpl",   new StatisticAccessor("getCurrent"));			
			STATISTIC_ACCESSORS.put("com.ibm.websphere.pmi.stat.CountStatisticImpl",          new StatisticAccessor("getCount"));			
			STATISTIC_ACCESSORS.put("com.ibm.websphere.pmi.stat.DoubleStatisticImpl",         new StatisticAccessor("getDouble"));			
			STATISTIC_ACCESSORS.put("com.ibm.websphere.pmi.stat.RangeStatisticImpl",          new StatisticAccessor("getCurrent"));			
			STATISTIC_ACCESSORS.put("com.ibm.websphere.pmi.stat.TimeStatisticImpl",           new StatisticAccessor("getMean"));			

			// Reached only when all reflective lookups and map entries succeeded.
			staticsInitialized = true;
		}
		catch (Throwable t) {
			logger.warning("Failure in static initialization block.", t);
		}	
	}	
	
	
	private Object[] getStatsObjectParams;
	
	private final String groupName;
	
	// Groups have a leaf name (the last element) but when looking for the
	// matching Config MBean, we need to determine what the name of the group
	// is. For WAS Config MBeans determining name of a module requires walking
	// the module chain. This array caches that chain.
	private final String[] groupNameComponents;
		
	private MBeanServer mbeanServer;
	
	// The key MBean needed for collecting values for this group
	private ObjectName perfMBean;
	
	private String[] attributes;
	
	private Integer[] statistics;

	/**
	 * Position of this group's first value in the shared values array passed to collect.
	 */
	private int offset = 0;


	public String getName() {
		return groupName;
	}
	

	/**
	 * Resets the attribute list to the validated subset; the returned array may be shorter than
	 * the input, or empty.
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
	 * Writes values[offset + i] for each validated attribute i. Slots whose statistic is null or
	 * of an unmapped class are left untouched.
	 */
	public void collect(double[] values) throws CollectionFailedException {
		try {
			// Attempt to get the statistics object for this group
			Object stats = mbeanServer.invoke(perfMBean, GET_STATS_OBJECT_METHODNAME, getStatsObjectParams, GET_STATS_OBJECT_SIGNATURE);

			// A null stats object is not an error; values stay as they were.
			if (stats == null) {
				// Couldn't find the statistics (this could happen if this MBean was visted before the statistics
				// became available. Reconstructing this metric group should fix the problem.
				return;
			}
			
			for (int i = 0; i < attributes.length; ++i) {
				Object statistic = STATS_GET_STATISTIC_METHOD.invoke(stats, statistics[i]);  // Get the specific statistic (see comments for statistic ID)
				if (statistic != null) {
					StatisticAccessor accessor = (StatisticAccessor)STATISTIC_ACCESSORS.get(statistic.getClass().getName());
					if (accessor != null) {
						values[i + offset] = accessor.getValue(statistic);
					}
				}
			}
		}
		catch (Exception ex) {
			throw new CollectionFailedException("Failed collecting metrics for [" + groupName + "]", ex);
		}
	}

	
	/**
	 * Validate determines which of the attributes are valid (i.e., the resources
	 * they reference, actually exist). This method assumes that every attribute
	 * corresponds to a data element _somewhere_ in the resource. If you fully
	 * qualify an attribute name and you get it wrong this same logic won't catch that.
	 * You'd have to add more checks to ensure the object name of the element matches
	 * the same prefix of the attribute name.
	 * Because we know the groupName of the attributes are all the same, this method
	 * also relies on the fact that all attributes are assumed to be in this resource.
	 * There are no attributes which cross resources. Again, this could be checked
	 * but for now it isn't an issue.
	 * This method would otherwise run much faster but for some reason, in order to
	 * get an 'AttributeNotFoundException' with MX4J your attribute names would have to
	 * be perfect and I've noticed their leading characters tend to get out of alpha order
	 * when using PerformanceQueryImpl.getConfigs or getAllSubConfigs.
	 */
	private void validate(List attributes) {
		// Operations on WebSphereMetricGroup are a two-step process.
		// First pass is validation of the resource name and attributes. 
		// We want to be as sure as possible we have a valid OBJECTNAME 
		// and attributes before we continue. If validation fails, it means
		// our collector cannot find the requested resource or attibute. 
		// The second phase is collection.
		this.attributes = new String[0];
		// Both arrays start empty, so any failure below leaves the group with no attributes and
		// collect does nothing.
		this.statistics = new Integer[0];
		try {
			Object[] configs = (Object[])mbeanServer.invoke(perfMBean, "getConfigs", null, null);
			for (int i = 0; configs != null && i < configs.length; ++i) {
				Method getShortNameMethod = configs[i].getClass().getMethod("getShortName", null);
				String shortName = (String)getShortNameMethod.invoke(configs[i], null);
				// Only the first path component is compared with the config short name.
				if (groupNameComponents[0].equals(shortName)) {
					// Found it - continue validation
					logger.debug("Metric group '" + groupName + "' has been resolved");
					validate(configs[i], attributes);
					return;
				}
			}
			logger.info("Metric group '" + groupName + "' will be ignored (no config found)");
		}
		catch (Throwable t) {
			logger.info("Metric group '" + groupName + "' will be ignored (" + t + ")");
		}
	}

	
	/**
	 * Validate each attribute to ensure that it's element name exists for this group. For
	 * example, if you provide "WebSphere:type=ServletEngine,name=server1:Servlet/doGet/ResponseTime"
	 * you have a metric group "WAS5:name=/ServletService HashMap,type=ServletEngine". This means
	 * the name of our metric group is "Servlet/doGet" and one of that resource's elements is "ResponseTime".
	 * We also have an element "ResponseWeight" so a valid metric would be:
	 * WebSphere:type=ServletEngine,name=server1:Servlet/doGet/ResponseWeight and an invalid metric
	 * would be WebSphere:type=ServletEngine,name=server1:Servlet/doGet/ErrorPercent. So the code below
	 * checks each suffix of the metric to see if that matches any of the leaves of the OBJECTNAME for this group.
	 */
	private void validate(Object moduleConfig, java.util.List attributes) throws Exception {

		List validAttributes = new ArrayList();
		List validStatistics = new ArrayList();

		Object[] dataInfo = (Object[])moduleConfig.getClass().getMethod("listAllData", null).invoke(moduleConfig, null);
		
		// Get the WAS statstic ids for each of the attributes
		// The id is an integer value which is used to obtain the statistics object for
		// a given collector. Does anyone know where these numbers come from?
		// I do. If you use the IBM MBean Browser on a 'Servlet' MBean and look at the
		// "Data" element, you'll see each data element with an associated ID. That ID
		// is used to obtain its' statisics object at runtime. Why they didn't just use
		// the attribute name I don't know.
		for (Iterator it = attributes.iterator(); it.hasNext(); ) {
			String attribute = (String)it.next();
			// Attributes with no matching data entry are dropped; input order is kept among the
			// rest.
			Integer statistic = getStatisticIdForAttribute(dataInfo, attribute);

			if (statistic != null) {
				validAttributes.add(attribute);
				validStatistics.add(statistic);
			}
		}

		// Finally set the arrays of valid attributes and their
		// corresponding statistic IDs.
		this.attributes = (String[])validAttributes.toArray(new String[validAttributes.size()]);
		// attributes and statistics stay index-aligned; collect relies on statistics[i] belonging
		// to attributes[i].
		this.statistics = (Integer[])validStatistics.toArray(new Integer[validStatistics.size()]);

		for(int i = 0; i < this.attributes.length; ++i) {
			logger.debug("Metric [" + (i + offset) + "] " + groupName + "." + this.attributes[i] + " is valid.");
		}
	}

	
	/**
	 * Matches on a ".name" suffix, so "ResponseTime" matches a data name such as "x.ResponseTime".
	 * The first match wins; returns null on no match or on any reflection error.
	 */
	private Integer getStatisticIdForAttribute(Object[] dataInfo, String attributeName) {
		try {
			for (int i = 0; dataInfo != null && i < dataInfo.length; ++i) {
				String name = (String)dataInfo[i].getClass().getMethod("getName", null).invoke(dataInfo[i], null);
				if (name.endsWith(new StringBuffer(".").append(attributeName).toString())) {
					return (Integer)dataInfo[i].getClass().getMethod("getId", null).invoke(dataInfo[i], null);
				}
			}
		}
		catch (Throwable t) {}
		return null;
	}
	
	
    static Class loadClass(String className) {
        Class clazz;
        
        try {
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
        }

        return clazz;        
    }

	
	/**
	 * Fails fast if the static reflective setup did not complete.
	 */
	public WebSphere5MetricGroup(String name, MBeanServer mbeanServer, ObjectName perfMBean, ObjectName serverMBean, boolean mustUseVersion6PmiStatPackage) throws InitializationException {

		if (!staticsInitialized) {
			throw new InitializationException("Failed to initialize class " + getClass());
		}

		try {
			if (mustUseVersion6PmiStatPackage) {
				// Workaround for mx4j issues
				STATS_GET_STATISTIC_METHOD = Class.forName("com.ibm.ws.pmi.stat.StatsImpl").getMethod(STATS_GET_STATISTIC_METHODNAME, STATS_GET_STATISTIC_SIGNATURE);
				// Workaround for mx4j issues
				STATISTIC_ACCESSORS.clear();
				STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.AverageStatisticImpl",        new StatisticAccessor("getMean"));			
				STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.BoundaryStatisticImpl",       new StatisticAccessor("getUpperBound"));			
				STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.BoundedRangeStatisticImpl",   new StatisticAccessor("getCurrent"));			
				STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.CountStatisticImpl",          new StatisticAccessor("getCount"));			
				STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.DoubleStatisticImpl",         new StatisticAccessor("getDouble"));			
				STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.RangeStatisticImpl",          new StatisticAccessor("getCurrent"));			
				STATISTIC_ACCESSORS.put("com.ibm.ws.pmi.stat.TimeStatisticImpl",           new StatisticAccessor("getMean"));			
			}

			this.groupName           = name;
			this.groupNameComponents = getModuleNameAsPath(groupName);
			this.mbeanServer         = mbeanServer;
			this.perfMBean           = perfMBean;

			// The path array is wrapped so newInstance receives it as the single String[] argument
			// rather than spreading it as varargs.
			Object sd  = STAT_DESCRIPTOR_CONSTRUCTOR.newInstance(new Object[] { groupNameComponents });
			Object mbsd = MBEAN_STAT_DESCRIPTOR_CONSTRUCTOR.newInstance(new Object[] { serverMBean, sd });
			// Arguments must match GET_STATS_OBJECT_SIGNATURE: a descriptor and a Boolean false.
			getStatsObjectParams = new Object[] { mbsd, new Boolean(false) };
		}
		catch (Exception e) {
			throw new InitializationException("Failed to construct an instance of " + getClass(), e);
		}
	}
	
}
