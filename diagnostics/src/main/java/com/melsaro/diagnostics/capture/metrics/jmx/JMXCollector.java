package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.metrics.CollectionFailedException;
import com.melsaro.diagnostics.common.metrics.IApplicationMetricCollector;
import com.melsaro.diagnostics.common.metrics.InitializationException;
import com.melsaro.diagnostics.common.metrics.UnsupportedServerException;
import com.melsaro.opal.capture.JavaProbe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Metrics collector that reads numeric attributes of mbeans registered in an <code>MBeanServer</code>.
 */
public class JMXCollector implements IApplicationMetricCollector
{
	protected final static Logger logger = JavaProbe.getLogFactory().getLog( "com.melsaro.diagnostics.capture.metrics.jmx" );

	private static final String MBEANSERVER_AGENT_ID = "mbeanserver.agent.id";
	private static final String MBEANSERVER_JNDI_NAME = "mbeanserver.jndi.name";
	private static final String INITIALIZATION_DELAY_SECONDS = "initialization.delay.seconds";

	protected MBeanServer mbeanServer;

	private long startupTime = System.currentTimeMillis();
	protected IMetricGroup[] metricGroups;
	protected boolean initialized = false;
	protected String collectorName;

	public JMXCollector()
	{
		this.collectorName = "JMX";
	}

	public JMXCollector( String collectorName )
	{
		this.collectorName = collectorName;
	}

	public String[] initialize( Properties props, String[] metricNames ) throws InitializationException
	{
		initialized = false;

		if ( (metricNames == null) || (metricNames.length == 0) )
		{
			throw new InitializationException( new StringBuffer().append( "[" ).append( collectorName ).append( "] Metric names must be properly configured." ).toString() );
		}

		// delay initializing MetricGroups until the configured delay after startup has passed
		int delaySeconds = 1;
		try
		{
			delaySeconds = Integer.parseInt( props.getProperty( INITIALIZATION_DELAY_SECONDS, "1" ) );
		} catch ( NumberFormatException e ) { }

		// Every null return leaves initialized false. The caller is expected to call initialize()
		// again later.
		if ( System.currentTimeMillis() - startupTime < delaySeconds * 1000 ) return null;

		// Restored on every path, including an early return or an exception after this point.
		ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader( this.getClass().getClassLoader() );
			if ( !findMBeanServer( props ) ) return null;
			if ( !doInitialize( props ) ) return null;
			// match the metric names to the MetricGroups
			metricGroups = createMetricGroups( unflattenMetricNames( metricNames ) );
		}
		finally
		{
			Thread.currentThread().setContextClassLoader( previousLoader );
		}
		initialized = true;
		return getValidMetricNames();
	}

	protected boolean doInitialize( Properties props ) throws InitializationException
	{
		return true;
	}

	/**
	 * configChanged is final so that a reconfiguration always passes through shutdown() before
	 * initialize().
	 */
	public final String[] configChanged(Properties properties, String[] metricNames) throws InitializationException
	{
		// Clears initialized first, so collect() fails rather than using the old groups if
		// initialize() returns null or throws.
		shutdown();
		return initialize(properties, metricNames);
	}

	public String[] getAvailableMetrics()
	{

		List availableMetrics = new ArrayList();

		Set allMBeans = null;
		try
		{
			// The pattern "*:*" matches every registered mbean. mbeanServer must already be set by
			// an earlier successful initialize(); otherwise this throws NullPointerException.
			allMBeans = mbeanServer.queryNames( new ObjectName( "*:*" ), null );
			logger.info( new StringBuffer().append( "[" ).append( collectorName ).append( "] Found " ).append( allMBeans.size() ).append( (allMBeans.size() == 1) ? " registered mbean." : " registered mbeans." ).toString() );
		}
		catch ( MalformedObjectNameException e )
		{
			return null;
		}
		Iterator it = allMBeans.iterator();
		while ( it.hasNext() )
		{
			ObjectName mbeanName = (ObjectName)it.next();
			try
			{
				MBeanAttributeInfo[] attributeInfo = mbeanServer.getMBeanInfo( mbeanName ).getAttributes();
				for ( int i = 0; i < attributeInfo.length; i++ )
				{
					// Only readable attributes whose declared type is in
					// JMXMetricGroup.NUMERIC_TYPES are offered, because collect() fills an array
					// of doubles.
					if ( attributeInfo[ i ].isReadable() &&  JMXMetricGroup.NUMERIC_TYPES.contains( attributeInfo[ i ].getType() ) )
					{
						availableMetrics.add( new StringBuffer().append( mbeanName.getCanonicalName() ).append( "." ).append( attributeInfo[ i ].getName() ).toString() );
					}
				}
			}
			catch ( JMException e ) { }
		}
		return (String[])availableMetrics.toArray( new String[ availableMetrics.size() ] );
	}

	public void collect( double[] values ) throws CollectionFailedException
	{
		if ( !initialized )
		{
			throw new CollectionFailedException( new StringBuffer().append( "[" ).append( collectorName ).append( "] The collector has not been initialized" ).toString() );
		}

        ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            // collect with this collector's class loader as the context class loader
            Thread.currentThread().setContextClassLoader( this.getClass().getClassLoader() );
		    // Each group writes its own slice of values, starting at the offset assigned in
		    // createMetricGroups.
		    for ( int i = 0; i < metricGroups.length; i++ )
		    {
			    metricGroups[ i ].collect( values );
		    }
        }
        finally
        {
            Thread.currentThread().setContextClassLoader( previousLoader );
        }
	}

	public void shutdown()
	{
		initialized = false;
	}

	/**
	 * Checks the validity of a given name as an <code>ObjectName</code>.
	 * @param name The object name to check.
	 * @return <code>true</code> if the object name is valid.
	 */
	protected boolean isValidObjectName( String name )
	{
		try
		{
			new ObjectName( stripBrackets( name ) );
			// Validity is checked on the name after stripBrackets, which is the same form used for
			// queryNames.
			return true;
		}
		catch ( MalformedObjectNameException e )
		{
			return false;
		}
	}

	/**
	 * Locates the MBeanServer via JNDI if a JNDI name is configured, otherwise via the factory.
	 */
	protected boolean findMBeanServer( Properties props ) throws UnsupportedServerException
	{
		// When a JNDI name is configured, only the JNDI lookup is tried. There is no fallback to
		// the factory lookup.
		if ( props.getProperty( MBEANSERVER_JNDI_NAME ) == null )
		{
			return findMBeanServerUsingFactory( props );
		}
		else
		{
			return findMBeanServerUsingJNDI( props );
		}
	}

	protected final boolean findMBeanServerUsingFactory( Properties props )
	{
		try
		{
			// A null agent id asks the factory for all MBeanServers in this JVM. Only the first
			// server in the list is used.
			List mbeanServers = MBeanServerFactory.findMBeanServer( props.getProperty( MBEANSERVER_AGENT_ID ) );
			if ( mbeanServers != null && mbeanServers.size() > 0 )
			{
				mbeanServer = (MBeanServer)mbeanServers.get( 0 );
				if ( mbeanServer != null )
				{
					logger.debug( new StringBuffer().append( "[" ).append( collectorName ).append( "] Found an MBeanServer via factory lookup (domain=" ).append( mbeanServer.getDefaultDomain() ).append( ")" ).toString() );
				}
			}
		}
		catch ( Throwable ex )
		{
			logger.debug( new StringBuffer().append( "[" ).append( collectorName ).append( "] Failed to locate MBeanServer via factory method. Caused by " ).append( ex ).toString() );
		}
		// mbeanServer is not cleared before the lookup. If this lookup fails, a server found by an
		// earlier call still counts as found.
		return mbeanServer != null;
	}


	protected final boolean findMBeanServerUsingJNDI( Properties props )
	{
		Context context = null;
		try
		{
			// All collector properties, including the delay and agent id, are passed as the JNDI
			// environment.
			context = new InitialContext( new Hashtable( props ) );
			mbeanServer = (MBeanServer)context.lookup( props.getProperty( MBEANSERVER_JNDI_NAME ) );
			if ( mbeanServer != null )
			{
				logger.debug( new StringBuffer().append( "[" ).append( collectorName ).append( "] Found an MBeanServer via JNDI lookup (domain=" ).append( mbeanServer.getDefaultDomain() ).append( ")" ).toString() );
			}
		}
		catch ( Throwable ex )
		{
			logger.debug( new StringBuffer().append( "[" ).append( collectorName ).append( "] Failed to locate MBeanServer via JNDI lookup. Caused by " ).append( ex ).toString() );
		}
		finally
		{
			if ( context != null )
			{
				try
				{
					context.close();
				}
				catch ( Exception e )
				{
					// ignore
				}
			}
		}
		return mbeanServer != null;
	}

	/**
	 * Transforms a list of metric names from the flat format
	 * <code>&lt;mbean_name&gt;.&lt;attribute_name&gt;</code>
	 * into a map, in which each key is <code>&lt;mbean_name&gt;</code>,
	 * and each mapped value is a list of attribute names.
	 * @param metricNames The array of metric names to un-flatten.
	 * @return A map from <code>&lt;mbean_name&gt</code> to a list of attribute names.
	 */
	private final Map unflattenMetricNames( String[] metricNames )
	{
		// HashMap ordering makes the group order, and therefore the value offsets, unpredictable.
		// Callers must use the names returned by initialize() to know which slot holds which
		// metric.
		Map nameToAttributes = new HashMap();

		for ( int index = 0; index < metricNames.length; index++ )
		{
			String metricName = metricNames[ index ];
			int lastDotIndex = metricName.lastIndexOf( '.' );
			// Names without a dot, or with nothing on one side of the last dot, are silently
			// dropped. For example, "d:type=X.Count" becomes the key "d:type=X" with the attribute
			// "Count".
			if ( (1 <= lastDotIndex && lastDotIndex < metricName.length() - 1) )
			{
				String name = metricName.substring( 0, lastDotIndex );
				String attribute = metricName.substring( lastDotIndex + 1 );
				List attributes = (List)nameToAttributes.get( name );
				if ( attributes == null )
				{
					attributes = new ArrayList();
					nameToAttributes.put( name, attributes );
				}
				attributes.add( attribute );
			}
		}
		return nameToAttributes;
	}

	/**
	 * Attempts to resolve the given metric names to actual mbeans and their attributes. Returns
	 * an array of MetricGroups.
	 */
	private final IMetricGroup[] createMetricGroups( Map nameToAttributes ) throws InitializationException
	{
		List mbeans = new ArrayList();

		// For example, if the first group keeps 3 attributes, the next group writes starting at
		// index 3.
		int offset = 0;
		Iterator it = nameToAttributes.entrySet().iterator();
		while ( it.hasNext() )
		{
			Map.Entry entry = (Map.Entry)it.next();
			String name = (String)entry.getKey();
			List attributes = (List)entry.getValue();
			IMetricGroup mbean = createMetricGroup( name, attributes, offset );
			if ( mbean != null )
			{
				mbeans.add( mbean );
				// The offset advances only by the attributes the group actually accepted, so
				// dropped attributes leave no gaps in values.
				offset += mbean.getAttributes().length;
			}
		}
		return (IMetricGroup[])mbeans.toArray( new IMetricGroup[ mbeans.size() ] );
	}

	/**
	 * Attempts to match the given name to an mbean in the target server and returns a
	 * MetricGroup that corresponds to the resolved mbean.
	 * @param name The name of the mbean.
	 * @param attributes The list of attributes to resolve.
	 * @param offset The offset into the array of double values passed to <code>collect()</code>.
	 * @return Returns an <code>IMetricGroup</code> instance for the specified name. If the name
	 * cannot be resolved, <code>null</code> is returned.
	 * @throws InitializationException Thrown if a <code>MetricGroup</code> could not be
	 * properly initialized.
	 */
	protected IMetricGroup createMetricGroup( String name, List attributes, int offset) throws InitializationException
	{
		IMetricGroup metricGroup = null;

		try
		{
			// The name may be an ObjectName pattern. All matching mbeans then share one group, and
			// each attribute is read across all of them.
			Set mbeanSet = mbeanServer.queryNames( new ObjectName( stripBrackets( name ) ), null );
			if ( mbeanSet != null && mbeanSet.size() > 0 )
			{
				logger.debug( new StringBuffer().append( "Metric group '" ).append( name ).append( "' has been resolved (" ).append( mbeanSet.size() ).append( (mbeanSet.size() == 1) ? " mbean)" : " mbeans)" ).toString() );

				metricGroup = new JMXMetricGroup( name, mbeanServer, (ObjectName[])mbeanSet.toArray( new ObjectName[ mbeanSet.size() ] ) );
				metricGroup.setAttributes( attributes, offset );

				// A group with no valid attributes is discarded, so it takes up no slots in
				// values.
				if ( metricGroup.getAttributes().length == 0 )
				{
					metricGroup = null;
				}
			}
			else
			{
				logger.debug( new StringBuffer().append( "Metric group '" ).append( name ).append( "' will be ignored (no mbeans found)" ).toString() );
			}
		}
		catch ( MalformedObjectNameException e )
		{
			logger.info( new StringBuffer().append( "Metric group '" ).append( name ).append( "' will be ignored (malformed name)" ).toString() );
		}
		return metricGroup;
	}

	/**
	 * Retrieves the names of all valid (i.e. discovered) metrics and returns these as an Array of Strings.
	 * @return An array of Strings, where each string has the format
	 * <code>&lt;mbean_name&gt;.&lt;attribute_name&gt;</code>.
	 */
	private final String[] getValidMetricNames()
	{
		List validMetricNames = new ArrayList();
		// Names are listed in group order and then attribute order, which is the same order the
		// values are written in collect().
		for ( int i = 0; i < metricGroups.length; i++ )
		{
			String[] attributes = metricGroups[ i ].getAttributes();
			String namePlusDot = new StringBuffer().append( metricGroups[ i ].getName() ).append( "." ).toString();
			for ( int j = 0; j < attributes.length; j++ )
			{
				validMetricNames.add( new StringBuffer().append( namePlusDot ).append( attributes[ j ] ).toString() );
			}
		}
		return (String[])validMetricNames.toArray( new String[ validMetricNames.size() ] );
	}

	private String stripBrackets( String name )
	{
		int end = name.length() - 1;
		// Brackets are removed only when the whole name is enclosed. For example, "[d:type=X]"
		// becomes "d:type=X", while "d:type=[X]" is left unchanged.
		if ( name.indexOf( '[' ) == 0 && name.lastIndexOf( ']' ) == end )
		{
			return name.substring( 1, end );
		}
		else
		{
			return name;
		}
	}
}
