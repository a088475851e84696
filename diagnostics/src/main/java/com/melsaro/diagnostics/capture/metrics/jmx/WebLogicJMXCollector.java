package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.metrics.InitializationException;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

/**
 * Collects configured JMX metrics on WebLogic using the application server's
 * MBeanServer.
 */
public class WebLogicJMXCollector extends JMXCollector {

	private static final String MBEANHOME_JNDI_NAME 		= "mbeanhome.jndi.name";
	private static final String MAX_WAIT_FOR_SERVER_STARTUP = "max.wait.for.server.startup";
	
	// Set once the application server is known to have completed startup.
	private volatile boolean serverStarted = false;
	/**
	 * Stays -1 until the first successful MBeanServer lookup; doInitialize measures the startup
	 * wait from this time, so it is set only once and never moved forward.
	 */
	private long mbeanServerFoundTime = -1;
	/**
	 * Guards against registering a second ServerRuntimeListener on later doInitialize calls; set
	 * only after addNotificationListener succeeds.
	 */
	private boolean serverRuntimeListenerInstalled = false;
	
	
	public WebLogicJMXCollector() {
		super.collectorName = "WLS";
	}
	
	
	public WebLogicJMXCollector(String collectorName) {
		super.collectorName = collectorName;
	}

	
	/**
	 * Returns true once an MBeanServer is held. Older servers expose it only through an MBeanHome
	 * object looked up in JNDI, reached by reflection so no WebLogic classes are needed to
	 * compile.
	 */
	protected boolean findMBeanServer(Properties props) {
		
		// Should we bother looking for an MBeanServer through JNDI?
		if (!requiresAccessViaMBeanHome()) {
			// The current version of WebLogic exposes an MBeanServer through JNDI
			boolean found = findMBeanServerUsingJNDI(props);
			// Only the first success is recorded, so repeated calls do not restart the startup
			// timeout.
			if (found && mbeanServerFoundTime == -1) {
				mbeanServerFoundTime = System.currentTimeMillis();
			}
			return found;
		}
		
		Context context = null;
		try {
			// The collector properties double as the JNDI environment for the initial context.
			context = new InitialContext(new Hashtable(props));

			// The MBeanServer is accessible via an interface exposed through JNDI
			Object mbeanHome = lookupInContext(context, props.getProperty(MBEANHOME_JNDI_NAME));

			if (mbeanHome != null) {
				// Called reflectively because the MBeanHome type is known only by name here.
				mbeanServer = (MBeanServer)mbeanHome.getClass().getMethod("getMBeanServer", null).invoke(mbeanHome, null);
				if (mbeanServerFoundTime == -1) {
					mbeanServerFoundTime = System.currentTimeMillis();
				}
			}
			
			if (mbeanServer != null) {
				logger.debug(
						new StringBuffer()
						.append("[").append(collectorName).append("] ")
						.append("Found an MBeanServer via MBeanHome interface (domain=")
						.append(mbeanServer.getDefaultDomain())
						.append(")")
						.toString()
					);
			}
		}
		catch (Throwable ex) {
			logger.debug(new StringBuffer()
						.append("[").append(collectorName).append("] ")
						.append("Failed to locate MBeanServer via MBeanHome interface. ")
						.append("Caused by ")
						.append(ex)
						.toString());
		}
		finally {
			// The context is closed only when nothing was found; on success it is left open.
			if (context != null && mbeanServer == null) {
				try {
					context.close();
				}
				catch (Exception ex) {}
			}
		}

		return (mbeanServer != null);
	}

	
	/**
	 * Reports true only once the server is known to be running, or once the wait has run out.
	 * Callers are expected to call again until it returns true.
	 */
	protected boolean doInitialize(Properties props) throws InitializationException {
		// check to see if server has already started
		if (serverStarted) {
			return true;
		}
		
		int maxWaitSeconds = 60;
		try {
			// A missing or non-numeric value falls back to 60 seconds.
			maxWaitSeconds = Integer.parseInt(props.getProperty(MAX_WAIT_FOR_SERVER_STARTUP, "60"));
		}
		catch (NumberFormatException nfe) {
			// invalid number, use default
		}
		
		// Test to see if the timeout has been exceeded. If so, we assume the server must have
		// started and no longer require waiting on any events.
		if (System.currentTimeMillis() - mbeanServerFoundTime > maxWaitSeconds * 1000) {
			// If mbeanServerFoundTime is still -1 the elapsed time is huge, so the server is
			// treated as started at once. For example, with the default 60 the limit is 60000 ms
			// after the MBeanServer was first found.
			serverStarted = true;
		}
		else if (!serverRuntimeListenerInstalled){
			// Install a notification handler to detect when state == RUNNING on the WLS managed server
			new ServerRuntimeListener().register();
		}
		
		return serverStarted;
	}
	
	
	/**
	 * The probe class is present only on servers that expose the MBeanServer directly; any failure
	 * to load it means the MBeanHome route is used.
	 */
	private boolean requiresAccessViaMBeanHome() {
		boolean requiresAccessViaMBeanHome = true;
		try {
			// Try to find this class
			Class.forName("weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
			// This class only exists in recent versions of WebLogic and when its present
			// we know we can directly access the MBeanServer. 
			requiresAccessViaMBeanHome = false;
		}
		catch (Throwable t) {
			// Nothing we can do about this. We simply assume we're running against a supported version
			// of WebLogic and that we have no reason to believe we can access the MBeanServer directly.
			// Not having this class is a not a warning condition or some problem beyond our control.
		}
		return requiresAccessViaMBeanHome;
	}
	

	/**
	 * Returns null rather than throwing when even the privileged retry fails; only NamingException
	 * other than NoPermissionException reaches the caller.
	 */
	private Object lookupInContext(final Context context, final String objectName) throws NamingException {
		
		Object objectFromContext = null;
		try {
			objectFromContext = context.lookup(objectName);
		}
		catch (NoPermissionException npe) {
			logger.debug("No permissions to lookup [" + objectName + "]. Retrying as privileged action...");
			
			// No permissions to access the WLS JNDI context. We have to try and get
			// the identity of the kernel and set that identity in order to continue.
			
			try {
				// Get the PrivilegedActions class
				Class c = Class.forName("weblogic.security.service.PrivilegedActions");
				// Get the method "getKernelIdentityAction" and invoke it
				Method getKernelIdAction = c.getMethod("getKernelIdentityAction", null);
				// The static getKernelIdentityAction is invoked with a null target.
				PrivilegedAction kernelIdAction = (PrivilegedAction)getKernelIdAction.invoke(null, null);
				// Invoke the action using AccessController and get the KernelIdentity object
				Object kernelId = AccessController.doPrivileged(kernelIdAction);
				// Get the subject of the KernelIdentity
				Method getSubject = kernelId.getClass().getMethod("getSubject", null);
				Object subject = getSubject.invoke(kernelId, null);
				
				Class securityClass = Class.forName("weblogic.security.Security");
				// Class objects are loaded lazily and cached in static fields; a missing class
				// surfaces as NoClassDefFoundError, which the Throwable catch below absorbs.
				Method runAs = securityClass.getMethod("runAs", new Class[]{ subjectClass != null ? subjectClass : (subjectClass = loadClass("javax.security.auth.Subject")),
						                                                     privilegedActionClass != null ? privilegedActionClass : (privilegedActionClass = loadClass("java.security.PrivilegedAction"))});

				PrivilegedAction lookupAction = new PrivilegedAction() {
					public Object run() {
						Object result = null;
						try {
							result = context.lookup(objectName);
						}
						catch (Throwable t) {
							logger.debug(new StringBuffer()
									.append("[").append(collectorName).append("] ")
									.append("Failed to find [")
									.append(objectName)
									.append("]. Caused by ")
									.append(t)
									.toString());
						}
						return result;
					}
				};

				// Runs the same lookup under the kernel subject; the action itself logs and
				// returns null on failure.
				objectFromContext = runAs.invoke(null, new Object[]{ subject, lookupAction });
				
			}
			catch (Throwable t) {
				logger.debug("Failed to find [" + objectName + "] using privileged action. Caused by " + t);
			}
		}
		
		return objectFromContext;
	}

	private  static java.lang.Class subjectClass, privilegedActionClass;
	
	/**
	 * Turns ClassNotFoundException into an Error so it can be used inside expressions without a
	 * checked throws clause.
	 */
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
	 * Listen for notifications on the WLS runtime server mbean to detect
	 * when the server is in the running state.
	 */
	private class ServerRuntimeListener implements NotificationListener {

		ObjectName serverRuntimeMBean = null;
		
		public void register() {
			try {
				// Takes the first ServerRuntime MBean; an empty result throws
				// NoSuchElementException, which leaves startup undecided so a later call retries.
				serverRuntimeMBean = mbeanServer.queryNames(
						new ObjectName("*:Type=ServerRuntime,*"),
						null
						).iterator().next();
				
				// Register this listener
				mbeanServer.addNotificationListener(
						serverRuntimeMBean, 
						this, 
						null, 
						null);
				
				serverRuntimeListenerInstalled = true;
			} catch (NoSuchElementException nse) {
				// fail - will try again later
				serverStarted = false;
			} catch (Exception ex) {
				// not WLS - fail silently
				serverStarted = true;
			}
		}
		
		public void deregister() {
			try {
				mbeanServer.removeNotificationListener(serverRuntimeMBean, this);					
			} catch (Exception ex) {}
		}
	
		public void handleNotification(Notification notification, Object handback) {
			if (notification instanceof AttributeChangeNotification) {
				AttributeChangeNotification acn = (AttributeChangeNotification)notification;
				// Matches case-insensitively; a non-String new value would throw
				// ClassCastException inside the notification callback.
				if ("State".equalsIgnoreCase(acn.getAttributeName()) && "Running".equalsIgnoreCase((String)acn.getNewValue())) {
					//The current state of the server is now 'running', set flag and deregister from further events
					serverStarted = true;
					deregister();
				}
			}
		}
	
	}

}
