/*
 * Reads Oracle DMS sensor values through reflection and reports them as application metrics. The
 * static block resolves the Sensor and Noun methods and the derivation constants once; if any
 * lookup fails, every call to initialize throws. initialize splits each metric name into a sensor
 * name and a derivation suffix, builds a SensorGroup for each name that resolves, and returns the
 * accepted names. collect then writes each group's value into the caller's array at the same index
 * as its accepted name.
 */
package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.metrics.CollectionFailedException;
import com.melsaro.diagnostics.common.metrics.IApplicationMetricCollector;
import com.melsaro.diagnostics.common.metrics.InitializationException;
import com.melsaro.opal.capture.JavaProbe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OracleDMSCollector implements IApplicationMetricCollector
{
	private final static Logger logger = JavaProbe.getLogFactory().getLog( "com.melsaro.diagnostics.capture.metrics.dms" );

	private static final String INITIALIZATION_DELAY_SECONDS = "initialization.delay.seconds";

	/**
	 * Set to true only when the whole static block completes, so a single missing DMS class,
	 * method or field disables the collector.
	 */
	private static boolean staticsInitialized = false;

	/**
	 * Each entry must be the name of a static field on Sensor; a metric name's suffix after its
	 * last dot must match one of these, e.g. "x.count".
	 */
	private static final String[] DERIVATION_NAMES = new String[]{"active", "all", "average", "completed", "count", "exclTime", "maxActive", "maximum", "minimum", "sum", "time", "value"};

	private static Method SENSOR_GET_METHOD = null;
	private static Method SENSOR_GET_VALUE_METHOD = null;
	private static Method NOUN_GET_NOUNS_BY_TYPE_METHOD = null;
	private static Method NOUN_GET_SENSOR_METHOD = null;
	private static final Map DERIVATION_MAP = new HashMap();


	static
	{
		try
		{   // the Oracle DMS classes are resolved via reflection
			Class clazz_sensor = Class.forName( "oracle.dms.instrument.Sensor" );
			// The first use looks up String and caches it in stringClass, and later uses reuse it.
			SENSOR_GET_METHOD = clazz_sensor.getMethod( "get", OracleDMSCollector.stringClass != null ? OracleDMSCollector.stringClass : (stringClass = classForName( "java.lang.String" )) );
			SENSOR_GET_VALUE_METHOD = clazz_sensor.getMethod( "getValue", int.class );
			Class clazz_noun = Class.forName( "oracle.dms.instrument.Noun" );
			NOUN_GET_NOUNS_BY_TYPE_METHOD = clazz_noun.getMethod( "getNounsByType", OracleDMSCollector.stringClass != null ? OracleDMSCollector.stringClass : (stringClass = classForName( "java.lang.String" )) );
			NOUN_GET_SENSOR_METHOD = clazz_noun.getMethod( "getSensor", OracleDMSCollector.stringClass != null ? OracleDMSCollector.stringClass : (stringClass = classForName( "java.lang.String" )) );
			for ( int i = 0; i < DERIVATION_NAMES.length; i++ )
			{
				// Passing null reads the static field's value; that value is what getValue later
				// receives as its argument.
				DERIVATION_MAP.put( DERIVATION_NAMES[ i ], clazz_sensor.getField( DERIVATION_NAMES[ i ] ).get( null ) );
			}
			staticsInitialized = true;
		}
		catch ( Throwable t )
		{
			logger.warning( "Failure in static initialization block.", t );
		}
	}

	private static class SensorGroup
	{
		private final String[] sensorNames;
		private final Object[] sensors;
		private final Object[] derivationParam;

		/**
		 * Sums the chosen derivation over all sensors in the group: values 3 and 4 give 7.0. A
		 * null value makes the sum NaN because NaN propagates through addition, and any reflective
		 * failure returns NaN.
		 */
		double getValue()
		{
			try
			{
				double value = 0d;
				for ( int i = 0; i < sensors.length; i++ )
				{
					Object valueObject = SENSOR_GET_VALUE_METHOD.invoke( sensors[ i ], derivationParam );
					value += (valueObject == null) ? Double.NaN : ((Number)valueObject).doubleValue();
				}
				return value;
			}
			catch ( Throwable throwable )
			{
				return Double.NaN;
			}
		}

		private static SensorGroup create( String metricName )
		{
			int lastDotIndex = metricName.lastIndexOf( '.' );
			// The last dot may be neither first nor last, so ".count" and "x." are rejected while
			// "x.count" splits into "x" and "count".
			if ( !(1 <= lastDotIndex && lastDotIndex < metricName.length() - 1) )
			{
				logger.info( new StringBuffer().append( "Metric '" ).append( metricName ).append( "' will be ignored (malformed name)" ).toString() );
				return null;
			}
			String name = metricName.substring( 0, lastDotIndex );
			String derivation = metricName.substring( lastDotIndex + 1 );
			Object derivationConstant = DERIVATION_MAP.get( derivation );
			if ( derivationConstant == null || name == null )
			{
				logger.info( new StringBuffer().append( "Metric '" ).append( metricName ).append( "' will be ignored (malformed name)" ).toString() );
				return null;
			}

			ArrayList sensors = new ArrayList();
			// Bracketed names have the form "[type]/sensor", e.g. "[servlet]/time.count", which
			// gives noun type "servlet", sensor "time" and derivation "count". The matching sensor
			// of every noun of that type joins one group, so their values are summed.
			if ( name.startsWith( "[" ) )
			{
				try
				{
					// A missing "]" makes substring throw; the catch below swallows it, leaving no
					// sensors, so the metric is dropped.
					String nounType = name.substring( name.indexOf( "[" ) + 1, name.indexOf( "]" ) );
					String sensorName = name.substring( name.indexOf( "/" ) + 1 );
					Object[] nounArray = (Object[])NOUN_GET_NOUNS_BY_TYPE_METHOD.invoke( null, nounType );
					if ( nounArray != null )
					{
						for ( int i = 0; i < nounArray.length; i++ )
						{
							Object sensorObject = NOUN_GET_SENSOR_METHOD.invoke( nounArray[ i ], sensorName );
							if ( sensorObject != null ) sensors.add( sensorObject );
						}
					}
				}
				catch ( Throwable throwable )
				{
				}
			}
			else
			{
				try
				{
					Object sensorObject = SENSOR_GET_METHOD.invoke( null, name );
					if ( sensorObject != null ) sensors.add( sensorObject );
				}
				catch ( Throwable throwable )
				{
				}
			}
			if ( sensors.size() == 0 )
			{
				logger.debug( new StringBuffer().append( "Metric '" ).append( name ).append( "' will be ignored (no sensors found)" ).toString() );
				return null;
			}
			else
			{
				logger.debug( new StringBuffer().append( "Metric '" ).append( name ).append( "' has been resolved (" ).append( sensors.size() ).append( (sensors.size() == 1) ? " sensor)" : " sensors)" ).toString() );
				// The stored name excludes the derivation suffix.
				return new SensorGroup( new String[]{name}, sensors.toArray( new Object[ sensors.size() ] ), derivationConstant );
			}
		}

		SensorGroup( String[] sensorNames, Object[] sensors, Object derivation )
		{
			this.sensorNames = sensorNames;
			this.sensors = sensors;
			// Built once here so every getValue call reuses the same argument array for invoke.
			this.derivationParam = new Object[]{derivation};
		}
	}

	private SensorGroup[] sensors;
	private boolean initialized = false;

	public OracleDMSCollector()
	{
	}

	public String toString()
	{
		return "Oracle DMS";
	}

	public String[] getAvailableMetrics()
	{
		throw new UnsupportedOperationException( "The getAvailableMetrics method is not supported." );
	}

	/**
	 * Set when the class loads, so the initialization delay counts from class load rather than
	 * from construction of an instance.
	 */
	private static long startupTime = 0;
	static { startupTime = System.currentTimeMillis(); }

	public String[] initialize( Properties props, String[] metricNames ) throws InitializationException
	{
		if ( !staticsInitialized ) throw new InitializationException( new StringBuffer().append( "Failed to initialize class " ).append( this.getClass() ).toString() );

		// Cleared first so a rejected or delayed initialization leaves collect refusing to run.
		initialized = false;

		if ( (metricNames == null) || (metricNames.length == 0) )
		{
			throw new InitializationException( new StringBuffer().append( "[" ).append( this ).append( "] Metric names must be properly configured." ).toString() );
		}

		// check to see if we are ready to collect yet
		int delaySeconds = 1;
		try
		{
			// A non-numeric value keeps the default of one second.
			delaySeconds = Integer.parseInt( props.getProperty( INITIALIZATION_DELAY_SECONDS, "1" ) );
		} catch ( NumberFormatException e ) { }
		// With a delay of 5, calls within 5000 ms of class load return null and leave initialized
		// false.
		if ( System.currentTimeMillis() - startupTime < delaySeconds * 1000 ) return null;

		ArrayList validMetrics = new ArrayList();
		ArrayList validSensors = new ArrayList();
		for ( int index = 0; index < metricNames.length; index++ )
		{
			SensorGroup sensorGroup = SensorGroup.create( metricNames[ index ] );
			if ( sensorGroup != null )
			{
				validMetrics.add( metricNames[ index ] );
				validSensors.add( sensorGroup );
			}
		}
		initialized = true;
		// Groups and names are added in matching order, so index i in collect's array corresponds
		// to the i-th returned name.
		sensors = (SensorGroup[])validSensors.toArray( new SensorGroup[ validSensors.size() ] );
		return (String[])validMetrics.toArray( new String[ validMetrics.size() ] );
	}

	public String[] configChanged(Properties properties, String[] metricNames) throws InitializationException
	{
		// Unlike shutdown, this keeps the previous sensors if the new initialization returns null
		// or throws, though initialized is already false by then.
		return initialize(properties, metricNames);
	}

	public void collect( double[] values ) throws CollectionFailedException
	{
		if ( !initialized )
			throw new CollectionFailedException(
					new StringBuffer().append( "[" ).append( this ).append( "] The collector has not been initialized" ).toString() );

		for ( int i = 0; i < sensors.length; i++ )
		{
			// The caller's array must have at least as many slots as names returned by initialize.
			values[ i ] = sensors[ i ].getValue();
		}
	}

	public void shutdown()
	{
		sensors = null;
		initialized = false;
	}

	private static Class stringClass; // String class, looked up by name on first use
	static Class classForName( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch ( ClassNotFoundException cnfe )
		{
			// A missing class is rethrown as an Error carrying the original message.
			throw new NoClassDefFoundError( cnfe.getMessage() );
		}
	}
}
