/*
 * Finds the JVM's platform MBeanServer for the inherited JMXCollector by calling
 * ManagementFactory.getPlatformMBeanServer through reflection, so no java.lang.management type is
 * named directly. A JVM without that package raises UnsupportedServerException. Any other failure
 * logs a warning once per instance and details at debug each time, then returns false.
 */
package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.metrics.UnsupportedServerException;

import java.lang.reflect.Method;
import java.util.Properties;

import javax.management.MBeanServer;

public class JavaPlatformJMXCollector extends JMXCollector {

    /**
     * Set after the first warning, so repeated failed lookups on this instance log only at debug.
     */
    boolean loggedFailure = false;

    /**
     * Try to find the platform MBeanServer.
     * 
     * @return true if the MBeanServer was found, otherwise, false
     */
    protected boolean findMBeanServer( Properties props )
            throws UnsupportedServerException
    {
        // 1. try to find the platform MBeanServer via reflection
        try
        {
            Class mgmtFactory =
                Class.forName( "java.lang.management.ManagementFactory" );
            // A null parameter-type array selects the no-argument method, and invoking with a null
            // target calls it as a static method.
            Method mbeanServerGetter =
                mgmtFactory.getMethod( "getPlatformMBeanServer", null );
            mbeanServer =
                (MBeanServer) mbeanServerGetter.invoke( null, null );
            if ( mbeanServer != null )
            {
                logger.debug( "[" + collectorName + "] Found an MBeanServer via "
                    + "ManagementFactory (domain=" + mbeanServer.getDefaultDomain()
                    + ")" );
            }
        }
        catch ( ClassNotFoundException cnfe )
        {
            // the JVM has no java.lang.management package
            throw new UnsupportedServerException(
                "Current JVM does not implement "
                    + "the java.lang.management package.");
        }
        catch ( Throwable ex )
        {
            // the warning is logged only once; details go to debug every time
            if ( loggedFailure == false )
            {
                logger.warning( "[" + collectorName + "] Failed to locate "
                    + "MBeanServer via ManagementFactory. Java platform "
                    + "metrics may be unavailable." );
                loggedFailure = true;
            }
            logger.debug( "[" + collectorName + "] Failed to locate MBeanServer "
                + "via ManagementFactory.", ex );
        }

        // The result reflects the inherited mbeanServer field, which this lookup sets only when
        // the call succeeds.
        return ( mbeanServer != null );
    }

    public JavaPlatformJMXCollector()
    {
        // Default name, used as the prefix of every log message.
        collectorName = "Java Platform";
    }

    public JavaPlatformJMXCollector( final String collectorName )
    {
        this.collectorName = collectorName;
    }

}
