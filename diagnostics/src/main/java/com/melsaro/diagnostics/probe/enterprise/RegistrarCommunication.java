package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.LocalHost;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.common.modules.webserver.ProbeStandaloneWelcomeHelper;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.net.registrar.health.KeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.LocalHostNameResolver;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.collections.LowmemHashMap;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Is there a registrar URL?
 * If so, then register.
 * Handle keepalives of registered probes.
 */
public class RegistrarCommunication extends AbstractModuleObject
		implements IRegistrarCommunication, IServerCommunication.PeriodicUpdate, DynamicPropertiesUtil.Listener {

	/**
	 * Fallback reload delay in milliseconds, used when the reload interval is unset or not
	 * positive; it becomes 5 seconds.
	 */
	private static final long UNSET_RETRY_DELAY = 5000;
	/**
	 * Static, so every registration reports the same start time, taken when this class is first
	 * loaded.
	 */
	private static long launchTime = System.currentTimeMillis(); // time this class was loaded, in millis since 1970
	private final IMainModule mainModule;
	
	/**
	 * Starts at the lowest value so the first registrar created records a real URL-set time for
	 * later comparison.
	 */
	private long lastUrlSetTime = Long.MIN_VALUE;

	private final IServerCommunication serverComm;
	private final IExternalCommunication externalComm;
		
	private RemoteRegistrar registrar = null;  // If URL is not set, will be null and remains null.
	private final IJettyWebServer webServer; // for determining the port to report to the registrar
	private final LocalHost localHost;
	private ProbeStandaloneWelcomeHelper statusListener;
 
	private String registerHostName; // resolved local host name
 
	private final String installDir;
	
	/**
	 * Keyed by probe id; guarded by synchronizing on the map itself, since register, unregister
	 * and executeUpdate all touch it.
	 */
	private final Map<String, Registration> probes = new HashMap<String, Registration>();
 
	private int sleepTimeInSeconds = 45; // default value; is updated from properties
	private Logger logger;
	private long lastUpdated = -1;   // timestamp of last update
 
	public RegistrarCommunication(ModuleLoader loader, IJettyWebServer webServer,
			LocalHost host, ProbeStandaloneWelcomeHelper statusListener,
			IMainModule mainModule, IServerCommunication serverComm, IExternalCommunication externalComm)
    {
		this.mainModule = mainModule;
		this.installDir = loader.getInstallDir().getAbsolutePath();
		this.webServer = webServer;
		this.localHost = host;
		this.serverComm = serverComm;
		this.externalComm = externalComm;
		this.statusListener = statusListener;
    }
	
	@Override
	public void postInitialize(IModule module)
	{
		super.postInitialize(module);
		this.logger = LoggerManager.getLogger(this.getClass());
		
		PropertiesUtil properties = module.getModuleProperties();

		// With either tracing mode on, no periodic keep-alive or property listener is set up at
		// all.
		boolean tracingEnabled = properties.getProperty("online.cache.tracing.light", false)
				|| properties.getProperty("online.cache.tracing.full", false);
		if (tracingEnabled)
			return; // tracing is on, nothing to schedule

		if (mainModule.enterpriseEnabled())
		{
			serverComm.addPeriodicUpdate(this); // register for timed callbacks
		
			// The cast assumes module properties are dynamic whenever enterprise mode is enabled;
			// otherwise a ClassCastException is thrown here.
			DynamicPropertiesUtil dynamicProperties = (DynamicPropertiesUtil) properties;
			int propertiesScanInterval = getReloadDelay(properties);
			
			dynamicProperties.addListenerWithImmediateCallback(this, propertiesScanInterval);
		}
	}

	/**
	 * Converts the reload interval to whole seconds, e.g. 5000 ms gives 5 and 1500 ms gives 1;
	 * values under 1000 ms give 0.
	 */
	static int getReloadDelay(PropertiesUtil properties)
	{
		// Get reload interval in milliseconds and convert to seconds
		long reloadDelay = properties.getTimeDurationProperty("dynamic.properties.reload.interval", UNSET_RETRY_DELAY);
		if (reloadDelay <=0) {
			reloadDelay = UNSET_RETRY_DELAY;
		}
		return (int)(reloadDelay / 1000);
	}

	public void propertiesScanned(DynamicPropertiesUtil properties) { /* Do nothing */ }

	public void propertiesChanged(DynamicPropertiesUtil properties)
	{
		// The cast to int binds before the division, so milliseconds are truncated to int first;
		// 45000 ms gives 45 seconds.
		int propertySeconds = (int)properties.getTimeDurationProperty("registrar.keepalive.time", 45 * 1000) / 1000;
		// Accepts 0 to 3600 seconds; anything outside is replaced by 15, not by the 45 default.
		if (propertySeconds < 0 || propertySeconds > 3600)
		{
			logger.warning("ignoring out-of-range registrar.keepalive.time of " + propertySeconds);
			propertySeconds = 15; // fallback for out-of-range values
		}

		if (propertySeconds != this.sleepTimeInSeconds)
		{
			this.sleepTimeInSeconds = propertySeconds;

			// Removing and re-adding the update makes the server communication pick up the new
			// period from getUpdatePeriod().
			serverComm.removePeriodicUpdate(this);
			serverComm.addPeriodicUpdate(this);
		}
	}

	/**
	 * Creates an instance of a RemoteRegistrar based on the given URL and the module properties.
	 * @param registrationURL - the value of the registrar url
	 * @return the RemoteRegistrar instance, or null if there is no URL set.
	 */
	private RemoteRegistrar createRegistrar(String registrationURL)
	{
		// First resolve the host name.  If it can't be resolved, use 'localhost'.  It is resolved only once, so cache it.
		if (registerHostName == null) {
			// Host name lookup may block; it runs only on the first call and the result is kept
			// for every later registrar.
			String hostName = localHost.getHostNameAndWait();
			if (StringHelper.isEmpty(hostName)) {
				logger.warning("Unable to resolve local host name.  Registering as localhost.");
				hostName = "localhost";
			}
			registerHostName = hostName;
		}

		// The host name is cached even when no URL is given, so later Registration objects always
		// see a non-null name.
		if (registrationURL != null)
		{
			ModuleLoader loader = getModuleLoader();
			PropertiesUtil properties = getModule().getModuleProperties();
			ProxyData proxy = ServerCommunication.getProxyData(properties);
			
			return new RemoteRegistrar(loader, proxy, registrationURL, "");
		}
		return null;
	}

	/**
	 * If the registrar URL has changed, discard the old registrar.
	 * If necessary, create the new one.
	 */
	private void ensureRegistrar()
	{
		// An existing registrar is reused until the server communication reports a newer URL-set
		// time.
		if (null != registrar)
		{
			// While the registrar is valid, just check that the server communication has not been reinitialized
			if (serverComm.getUrlSetTime() <= lastUrlSetTime)  /* Has the server communication 'interface' instance not been reinitialized since last check? */
			{
				return; // Server communication has not been reinitialized since the registrar was last created, so just use existing registrar
			}

			// The server communication object has been reinitialized.  Discard the registrar and look for configuration changes.
			registrar = null;
		}

		if (!mainModule.enterpriseEnabled())
			return; // Enterprise is disabled - cannot do registration.
		
		String registrationURL = serverComm.getRegistrarURL();

		if (!StringHelper.isEmpty(registrationURL))
		{
			registrar = createRegistrar(registrationURL);
			if (registrar != null)
			{
				// Recording the URL-set time here is what lets the check above keep reusing this
				// registrar.
				lastUrlSetTime = serverComm.getUrlSetTime();
				return; // okay to register
			}
		}

		// Reached when the URL is empty or no registrar could be built; registrar stays null and
		// later calls on it throw, which callers catch.
		logger.warning("Registrar URL not set, not registering");
	}
	
	/**
	 * @return the current registrar, or null if none has been created.
	 */
	public RemoteRegistrar getRemoteRegistrar(){
		return registrar;
	}

	/**
	 * The requested period (in seconds) between calls to executeUpdate().
	 */
	public int getUpdatePeriod()
	{
		return sleepTimeInSeconds;
	}

	/**
	 * Check if enterprise diagnostics enabled. If not, return null.
	 * @param commanderURL
	 *            - the URL of the commander; the registrar is at commanderURL + "/registrar"
	 * @param probeOID
	 *            - the OID of the requesting probe
	 * @param probeName
	 *            - the name of the requesting probe
	 * @return mediator URL returned by the registrar or null if failed to
	 *         communicate with registrar.
	 */
	public String getMediatorURL(String commanderURL, RemoteServer commander, String probeOID,
			String probeName, String tenantID, String applicationName, long keepAliveInterval,
			byte probeType, String serviceName)
	{
		try
		{
			if (!mainModule.enterpriseEnabled())
				return null; // Enterprise is disabled - cannot do registration.
			
			// A fresh registrar is built per call from the given commander URL, independent of the
			// cached one.
			RemoteRegistrar registrar = createRegistrar(commanderURL + "/registrar");
			InfrequentLogger.getOnceAndOnlyOnceLogger(logger, "Requesting server from probe controller: ").info("Requesting server from probe controller: " + commanderURL);
			
			ProbeId pId = new ProbeId(probeName, "", "", probeType, tenantID, applicationName, serviceName);
			logger.info("Probe " + probeName + " is sending registration request with probeHashedID " + pId.getLongHash());
			
			String mediatorURL = registrar.getMediatorURL(probeOID, probeName,
					this.registerHostName, tenantID, applicationName, keepAliveInterval, probeType, pId.getLongHash(), serviceName);
			
			infrSuccessLogger("getMed").debug("registrar.getMediatorURL succeeded for " + commanderURL);
			return mediatorURL;
		} catch (Exception re)
		{
			infrFailureLogger("getMed").warning("registrar.getMediatorURL failed for " + commanderURL, re);
			return null;
		}
	}

	/**
	 * Get online configuration
	 * @param commanderURL the URL of the commander; the registrar is at commanderURL + "/registrar"
	 * @param probeOID the OID of the requesting probe
	 * @param tenantID the tenant of the requesting probe
	 * @return the configuration returned by the registrar, or an empty string if failed to communicate with registrar.
	 */
	public String getOnlineConfiguration(String commanderURL, String probeOID, String tenantID, String version)
	{
		try
		{

			RemoteRegistrar registrar = createRegistrar(commanderURL + "/registrar");
			InfrequentLogger.getOnceAndOnlyOnceLogger(logger, "Requesting online configuration from commander: ").info("Requesting online configuration from commander: " + commanderURL);

			String response = registrar.getOnlineConfiguration(tenantID, probeOID, version);
			logger.debug("Online configuration received from the server: " + response);

			return response;

		} catch (Exception re)
		{
				logger.info("Online configuration failed "+re.getMessage());
				return "";
		}
	}

	/**
	 * Success and failure loggers use swapped key pairs, so each message is logged again only
	 * after the opposite outcome occurred.
	 */
	private Logger infrSuccessLogger(String key)
	{
		return InfrequentLogger.getInfrequentLogger(logger, key + "Okay", key + "Fail", Long.MAX_VALUE);
	}

	private Logger infrFailureLogger(String key)
	{
		return InfrequentLogger.getInfrequentLogger(logger, key + "Fail", key + "Okay", Long.MAX_VALUE);
	}

	private void register(IServerCommunication.ProbeCommState probe)
	{
		try
		{
			ensureRegistrar();
			ProbeId probeId = probe.getProbeId();
			Registration registration;
			
			// Lookup and insert happen under one lock so two threads cannot create two
			// registrations for the same probe.
			synchronized (probes)
			{
				registration = probes.get(probeId.getId());
			
				if (null == registration)
				{	// This is a new probe - create the RegistrationData instance and put in the map
					IRegistrarCommunication.RegistrationData data = this.externalComm.createRegistrationData();
					registration = new Registration(probe, data);
					probes.put(probeId.getId(), registration);
				}
			}
			registrar.register(registration.pri);
			// Bit 1 of the flags marks the registration as registered; other bits are preserved.
			registration.pri.setFlags(registration.pri.getFlags() | 1); // mark as registered
			if (registration.pri.isDisabled())
			{
				probe.disableProbe();
				statusListener.setRegStatus(ProbeStandaloneWelcomeHelper.RegStatus.DISABLED);
			}
			else
			{
				probe.enableProbe();
				statusListener.setRegStatus(ProbeStandaloneWelcomeHelper.RegStatus.OK);
			}

			infrSuccessLogger("reg").info("registrar.register: success - " + registrar);
			logger.debug(registration.pri);
		} catch (Exception re)
		{
			// Any failure, including a null registrar, leaves the probe disabled and the status as
			// not registered.
			probe.disableProbe();
			infrFailureLogger("reg").warning("registrar.register: " + registrar, re);
			statusListener.setRegStatus(ProbeStandaloneWelcomeHelper.RegStatus.NO_REG);
		}
	}

	/**
	 * unregister from registrar
	 */
	public void unregister(IServerCommunication.ProbeCommState probe)
	{
		try
		{
			ensureRegistrar();
			synchronized (probes)
			{
				probes.remove(probe.getProbeId().getId());
			}

			String oid = probe.getProbeId().getOID();
			if (oid == null)
			{
				logger.severe("RemoteCommunication cannot unregister a null probe OID. ");
			}
			else
			{
				// unregister this particular probe
				registrar.unregister(oid, "probe");
			}
		} catch( Throwable t)
		{
			logger.severe("error unregistering with " + registrar, t);
		}
	}

	// called by ServerCommunication when it has some registration data to send
	// returns false if we don't have any data to send, and true if we either
	// sent data or we determine that the registrar does not like us
	//
	public boolean executeUpdate(RemoteServer server, IServerCommunication.ProbeCommState probe)
	{
		// When the probe has nothing new since the last update, true is returned so no retry is
		// requested.
		if (!probe.processProbeUpdate(this.lastUpdated))
		{
			return true;
		}

		this.lastUpdated = System.currentTimeMillis();

		try
		{
			ensureRegistrar();

			boolean registering = false;
			Registration registration;
			
			synchronized (probes)
			{
				registration = probes.get(probe.getProbeId().getId());
			}

			if (null == registration)
			{
				registering = true; // Need to do a 'first' time register
				// register() stores the registration even if the remote call fails, so the map is
				// read again to decide whether to continue.
				register(probe);
				synchronized (probes)
				{
					registration = probes.get(probe.getProbeId().getId());
					if (null == registration)
					{
						return false;
					}
				}
			}
			
			registration.kai.refreshErrors();
			registration.kai.refreshWarnings();

			long lastKeepAliveMillis = registration.kai.getTimestamp(); // previous KAI timestamp
			long nowMillis = System.currentTimeMillis();
			// Whole seconds since the previous keep-alive; a first call after creation uses the
			// initial timestamp, so a gap of 999 ms gives 0.
			int secondsSinceLastKeepAlive = (int)((nowMillis - lastKeepAliveMillis) / 1000);

			// Sending fewer than one second apart is skipped, and the timestamp stays at the
			// previous keep-alive so the gap keeps growing.
			if (secondsSinceLastKeepAlive < 1) // If we were called too soon, don't call the registrar.  Must be at least a second between calls.
			{
				return false; // Return false to re-call the keep alive callback as soon as possible.
			}
			registration.kai.setTimestamp(nowMillis); // Set the current KAI timestamp.

			// Clear generic string attributes for a new KAI set.
			// No implications for disposing as the KAI is no longer used until the next keepalive cycle.
			registration.kai.clearGenericStringAttributes();

			// Save profile name in shared ProbeData object and in the keep alive info.
			if (registration.kai instanceof ProbeKeepAliveInfo && mainModule.getMonitoringProfileControl() != null) {
				String activeProfile = mainModule.getMonitoringProfileControl().runningProfileFullName();
				probe.getProbeData().updateActiveProfileFullName(activeProfile);
				((ProbeKeepAliveInfo)registration.kai).setActiveProfile(activeProfile);
			}
			
			registration.registrationData.updateKeepAlive(probe.getProbeId(), registration.kai, secondsSinceLastKeepAlive); // Update the keep alive info with latest probe data

			// Mediator links and the changed flag are read under the map's lock; statuses are
			// copied only when the flag is set.
			synchronized (registration.mediatorLinks) {
				if (registration.mediatorStatusChanged && registration.kai instanceof ProbeKeepAliveInfo)
				{
					ProbeKeepAliveInfo pkai = (ProbeKeepAliveInfo)registration.kai;
					pkai.clearMediatorStatuses();
					for (Map.Entry<String, Short> me : registration.mediatorLinks.entrySet()) {
						pkai.addMediatorAndStatus(me.getKey(), me.getValue());
					}
					registration.mediatorStatusChanged = false; // Clear the flag as the statuses have been copied
				}
			}

			// A null response would throw below and be reported as a communication failure.
			String response = registrar.keepAlive(registration.kai);
			if (registration.kai.isDisabled())
			{
				probe.disableProbe();
			}
			else
			{
				// 'register' is the only response handled here;
				// if it is returned, the registrar wants the probe to re-register
				if (!response.equals("register"))
				{
					probe.enableProbe();
				}
				else
				{
					// Dropping the entry forces the next executeUpdate to register again from
					// scratch.
					synchronized (probes)
					{
						probes.remove(probe.getProbeId().getId());
					}

					logger.debug("Registrar requested re-registration.");

					// re-register only if we haven't yet just re-registered recursively
					if (!registering)
					{
						executeUpdate(server, probe);
					}
				}
			}
			infrSuccessLogger("keepAlive").debug("registrar.keepAlive: success.");
			return true;
		} catch (Exception e)
		{
			infrFailureLogger("keepAlive").warning("Probe unable to communicate with Commander/Registrar.  Check that the Commander process is running and available from this machine.  " + "[registrar.keepalive: " + registrar + "]", e);
			return false;
		}
	}

	/**
	 * Per-probe registration state: the registration info and keep-alive info created once and
	 * reused for every keep-alive.
	 */
	private class Registration
	{
		private final ProbeId probeId;
		private final IRegistrarCommunication.RegistrationData registrationData; // supplies the registration and keep alive data
		private final RegistrationInfo pri; // Passed to the registrar
		private final KeepAliveInfo kai; // Passed to the registrar
		/** A map of mediator status values, keyed by mediator OID */
		private final LowmemHashMap<String, Short> mediatorLinks = new LowmemHashMap<String, Short>();
		/**
		 * Starts true so the first keep-alive always sends the mediator statuses.
		 */
		private boolean mediatorStatusChanged = true; // Flag that indicates that the mediator status map has changed

		/**
		 * The constructor for new registrations.
		 * 
		 * @param probe The instance of the current state of the probe
		 * @param registrationData An instance of RegistrationData, which provides, KeepAliveInfo and update probe data
		 */
		public Registration(IServerCommunication.ProbeCommState probe, IRegistrarCommunication.RegistrationData registrationData)
		{
			this.probeId = probe.getProbeId(); // So, this is the same reference to the object in ProbeCommState.
			this.registrationData = registrationData; // A reference to the instance that extends RegistrationData
			// The keep-alive OID is the probe OID with the "::probe" suffix, e.g. "abc" gives
			// "abc::probe".
			String kaiOID = probeId.getOID() + "::" + "probe";
			this.kai = registrationData.createKeepAliveInfo(kaiOID); // Created once for the life of the instance
			// Relies on registerHostName already being set by createRegistrar, which register()
			// triggers through ensureRegistrar.
			this.pri = registrationData.createRegistrationInfo(probeId, registerHostName, webServer.getProtocol(), webServer.getPort(probe.getListenerIndex()));
			
			String proxyParameterName = serverComm.getProxyParameter();
			if (null != proxyParameterName)
			{
				this.pri.addGenericStringAttribute("Proxy", proxyParameterName);
			}

			String metadata = mainModule.getModuleProperty("metadata", null);
			if (!StringHelper.isEmpty(metadata))
			{
				this.pri.setMetadata(metadata);
				probe.getProbeData().updateMetadata(metadata);
			}
			String belongsToApplication = mainModule.getModuleProperty("application.name", null);
			if (!StringHelper.isEmpty(belongsToApplication))
			{
				this.pri.setBelongsToApplication(belongsToApplication);
				probe.getProbeData().updateBelongsToApplication(belongsToApplication);
			}

			final long VERSION_220000000 = 16;
			this.pri.addGenericNumericAttribute("releaseVersion", VERSION_220000000);
			
			this.pri.addGenericStringAttribute("tenantId", probe.getProbeId().tenantId); 
			
			String probeIpToReport = mainModule.getModuleProperty("local.ip.for.reporting", null);
			if (!StringHelper.isEmpty(probeIpToReport))
			{
				this.pri.setProbeIpToReport(probeIpToReport);
			}

			try
			{
				String ipAddress = LocalHostNameResolver.getFirstNonLoopbackIPAddress();
				if (ipAddress != null && ipAddress.length() > 0)
				{
					this.pri.addGenericStringAttribute("IP Address", ipAddress);
				}
			} catch (IOException ioe)
			{
				// A failed address lookup still reports the attribute, with "N/A" as its value.
				this.pri.addGenericStringAttribute("IP Address", "N/A");
			}

			this.pri.setInstallDir(installDir);

			// Builds "arch name version patch (language encoding)"; missing properties become
			// empty, leaving extra spaces.
			StringBuffer sb = new StringBuffer(300);
			sb.setLength(0);
			sb.append(System.getProperty("os.arch", ""));
			sb.append(' ');
			sb.append(System.getProperty("os.name", ""));
			sb.append(' ');
			sb.append(System.getProperty("os.version", ""));
			sb.append(' ');
			sb.append(System.getProperty("sun.os.patch.level", ""));
			sb.append(" (");
			sb.append(System.getProperty("user.language", ""));
			sb.append(' ');
			sb.append(System.getProperty("file.encoding", ""));
			sb.append(')');
			this.pri.setSystemDescription(sb.toString());

			// Reports the class load time, not an elapsed duration.
			this.pri.setUptime(RegistrarCommunication.launchTime);

			String version = Version.getVersion();
			if (version != null && ! version.equals("")) {
				this.pri.setComponentVersion(version);
			}
			
			this.pri.addGenericNumericAttribute("ProbeProtocolVersion", 5L);
			this.pri.addGenericNumericAttribute("ProbeLogicalProcessors", (long) Runtime.getRuntime().availableProcessors());
		}
	}


}
