package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.metrics.InitializationException;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * JMXCollector that implements "smarts" for SAP NWDS.
 */
public class SAPNetWeaverJMXCollector extends JMXCollector
{
    /**
     * Try to find the SAP Net Weaver MBeanServer via a JNDI lookup and
     * unwrap its inner MBeanServer where present.
     * 
     * @return true if the MBeanServer was found, otherwise, false
     */
    protected boolean findMBeanServer( Properties props )
    {
        Context context = null;

        try
        {
            // The supplied properties double as the JNDI environment, and the same map also
            // carries "mbeanserver.jndi.name".
            context = new InitialContext( new Hashtable( props ) );
            // try to find the SAP Net Weaver MBeanServer by doing a JNDI
            // lookup.
            mbeanServer =
                (MBeanServer) context.lookup( props
                    .getProperty( "mbeanserver.jndi.name" ) );

            if ( mbeanServer != null )
            {
                // If the "inner" field is missing or unreadable, the server found by the lookup is
                // kept unchanged.
                try {
                    // the wrapped MBeanServer is read from the "inner" field via reflection
                	Field innerMBSField = mbeanServer.getClass().getDeclaredField("inner");
                	innerMBSField.setAccessible(true);
                	// A null inner value makes mbeanServer null, so getDefaultDomain in the next
                	// log line throws and the lookup is reported as failed.
                	mbeanServer = (MBeanServer)innerMBSField.get(mbeanServer);
				} catch (Exception ex) {
					logger
	                .debug( "[" + collectorName + "] Failed to get the inner MBeanServer from "
	                    + mbeanServer );
				}

                logger.debug( "[" + collectorName + "] Found an MBeanServer "
                    + "via JNDI lookup (domain="
                    + mbeanServer.getDefaultDomain() + ")" );
                
            }
        }
        catch ( Throwable ex )
        {
            // failed to lookup an MBeanServer via JNDI.
            logger.debug( "[" + collectorName + "] Failed to locate MBeanServer "
                + "via JNDI lookup. Caused by "+ ex );
        }
        finally
        {
            // cleanup the context if the MBeanServer wasn't found
            if ( ( context != null ) && ( mbeanServer == null ) )
            {
                // The context is only closed when no server was found; otherwise it is left open.
                try
                {
                    context.close();
                }
                catch ( Exception ex )
                {
                    // ignore
                }
            }
        }

        return ( mbeanServer != null );
    }

    protected boolean doInitialize( Properties props )
            throws InitializationException
    {
        boolean serverStarted = false;

        try
        {
            // every cluster node MBean must report the "Running" state
            Set nodeMBeans =
                mbeanServer.queryNames(
                    new ObjectName( "*:j2eeType=SAP_J2EEClusterNode,*" ),
                    null );
            for ( Iterator it = nodeMBeans.iterator( ); it.hasNext( ); )
            {
                ObjectName nodeMBean = (ObjectName) it.next( );
                Properties info =
                    (Properties) mbeanServer.getAttribute( nodeMBean, "Info" );
                String state = info.getProperty( "State" );
                // The first node not "Running" stops the loop; a null Info or State throws or
                // compares false, and either way gives false.
                serverStarted = "Running".equalsIgnoreCase( state );
                if ( !serverStarted )
                    break;
            }
        }
        catch ( Exception ex )
        {
            // not enough information, yet
            return false;
        }

        return serverStarted;
    }

    public SAPNetWeaverJMXCollector()
    {
        collectorName = "SAP";
    }

    public SAPNetWeaverJMXCollector( final String collectorName )
    {
        this.collectorName = collectorName;
    }

}
