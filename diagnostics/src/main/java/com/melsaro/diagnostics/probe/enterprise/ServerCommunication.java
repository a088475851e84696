package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.data.IFragmentRule;
import com.melsaro.diagnostics.common.data.capture.IFragmentRuleManager;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.ProbeConfigQuery;
import com.melsaro.diagnostics.common.data.graph.query.ProbeConfigQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.QueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.LocalHost;
import com.melsaro.diagnostics.common.modules.query.RemoteQueryEngine;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.diagnostics.probe.onlinecache.ProbeCacheStructure;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Communication of the probe with the server side: it finds the mediator through the registrar
 * named by "registration.url", keeps the state of every registered probe and runs the periodic
 * updates (registration, keep alive, time delta, configuration) on the "ServerCommunication"
 * scheduler.
 */
public class ServerCommunication extends AbstractModuleObject implements IServerCommunication, IFragmentRuleManager {

	/**
	 * A disabled probe is offered to an update again once this much time has passed since that
	 * update last ran.
	 */
	private static final long DISABLED_RETRY_MILLIS = 5 * 60 * 1000L;

	/**
	 * Keep alive interval, in milliseconds, reported to the registrar when asking for a mediator.
	 */
	private static final long MEDIATOR_KEEPALIVE_MILLIS = 45 * 1000L;

	private static final Logger logger = LoggerManager.getLogger(ServerCommunication.class);

	protected final InfrequentEventScheduler scheduler = InfrequentEventScheduler.createDedicatedInstance(SCHEDULER, Thread.NORM_PRIORITY);

	/**
	 * The mediator; null until _ensureBasics finds it.
	 */
	protected volatile RemoteServer server;

	protected final IMainModule mainModule;

	private final IJettyWebServer webServer;
	private final LocalHost localHost;
	private final ProbeCacheStructure cache;

	/**
	 * Keyed by ProbeId.getId(); guarded by synchronizing on the map itself.
	 */
	private final Map<String, ProbeCommStateImpl> probeStates = new HashMap<String, ProbeCommStateImpl>();

	/**
	 * The scheduled task of each periodic update; guarded by synchronizing on the map itself.
	 */
	private final Map<PeriodicUpdate, ScheduledUpdate> updates = new HashMap<PeriodicUpdate, ScheduledUpdate>();

	private volatile String registrarURL;
	private volatile long urlSetTime = 0;
	private volatile long lastSuccessfulServerCommunication = 0;
	private volatile boolean applyDhttpCommunication = true;
	private volatile String serverOID;

	/**
	 * The web server, direct client, registrar communication and external communication are part
	 * of the form subclasses build this with (the probe aggregator passes null for the last two);
	 * the communication itself needs only the web server (whose port names a probe that has no OID
	 * yet), the local host, the main module and the cache.
	 */
	public ServerCommunication(IJettyWebServer webServer, LocalHost localHost, DirectClientProbeImpl directClientProbe,
			IMainModule mainModule, IRegistrarCommunication registrarCommunication, ProbeCacheStructure cache,
			IExternalCommunication externalCommunication) {
		this.webServer = webServer;
		this.localHost = localHost;
		this.mainModule = mainModule;
		this.cache = cache;
	}

	@Override
	public void postInitialize(IModule module) {
		super.postInitialize(module);
		PropertiesUtil properties = module.getModuleProperties();
		registrarURL = properties.getProperty("registration.url", null);
		urlSetTime = System.currentTimeMillis();

		if (!mainModule.enterpriseEnabled()) {
			return;
		}
		ProbeId[] probes = mainModule.getProbes();
		for (int i = 0; i < probes.length; i++) {
			registerProbe(probes[i]);
		}
		NodeDataFactory nodeFactory = module.getObjectByType(NodeDataFactory.class);
		if (null != nodeFactory) {
			addPeriodicUpdate(new ConfigurationUpdate(properties, nodeFactory));
		}
	}

	public static ProxyData getProxyData(PropertiesUtil properties) {
		return ServerCommunicationHelper.getProxyData(properties);
	}

	/**
	 * Makes sure the mediator is known, asking the registrar for it when it is not.
	 * 
	 * @return true if there is a mediator to talk to
	 */
	protected boolean _ensureBasics() {
		if (!applyDhttpCommunication || !mainModule.enterpriseEnabled()) {
			return false;
		}
		if (null != server) {
			return true;
		}
		synchronized (this) {
			if (null != server) {
				return true;
			}
			if (StringHelper.isEmpty(registrarURL)) {
				return false;
			}
			try {
				PropertiesUtil properties = getModule().getModuleProperties();
				ProxyData proxy = getProxyData(properties);
				RemoteRegistrar registrar = new RemoteRegistrar(getModuleLoader(), proxy, registrarURL, "");
				ProbeId probeId = mainModule.getProbeId();
				if (null == probeId.getOID()) {
					// a probe without an OID yet is known by its id and web port, e.g. "PA-1:8080";
					// until the web server runs there is no port, so the next round asks again
					int port = webServer.getPort();
					if (port < 0) {
						return false;
					}
					probeId.setOID(probeId.getId() + ":" + port);
				}
				String hostName = null == localHost ? null : localHost.getHostNameAndWait();
				String mediatorURL = registrar.getMediatorURL(probeId.getOID(), probeId.getId(), hostName, probeId.tenantId,
						probeId.applicationName, MEDIATOR_KEEPALIVE_MILLIS, probeId.type, probeId.getLongHash(), probeId.serviceName);
				if (StringHelper.isEmpty(mediatorURL)) {
					return false;
				}
				server = new RemoteServer(getModuleLoader(), proxy, mediatorURL);
				urlSetTime = System.currentTimeMillis();
				lastSuccessfulServerCommunication = urlSetTime;
				logger.info("Server communication set to mediator " + mediatorURL);
				return true;
			} catch (Exception e) {
				logger.warning("Unable to obtain a mediator from the registrar " + registrarURL + ": " + e);
				return false;
			}
		}
	}

	public String getProbeName() {
		return mainModule.getProbeId().getId();
	}

	public String getProbeTenantId() {
		return mainModule.getProbeId().tenantId;
	}

	public String getApplicationName() {
		return mainModule.getProbeId().applicationName;
	}

	public IFragmentRule findRule(String fragment) {
		return null;
	}

	public void handleRegistrationNeeded(String msg) {
		logger.info("Registration needed: " + msg);
		synchronized (this) {
			server = null;
			serverOID = null;
			urlSetTime = System.currentTimeMillis();
		}
	}

	public RemoteServer getServer() {
		return server;
	}

	public long getUrlSetTime() {
		return urlSetTime;
	}

	public long getLastSuccessfulServerCommunication() {
		return lastSuccessfulServerCommunication;
	}

	public String getRegistrarURL() {
		return registrarURL;
	}

	/**
	 * @return the proxy the server is reached through, as "host:port", or null without one
	 */
	public String getProxyParameter() {
		ProxyData proxy = getProxyData(getModule().getModuleProperties());
		return null == proxy ? null : proxy.getObjectHost() + ":" + proxy.getObjectPort();
	}

	public void registerProbe(ProbeId theProbe) {
		synchronized (probeStates) {
			if (!probeStates.containsKey(theProbe.getId())) {
				probeStates.put(theProbe.getId(), new ProbeCommStateImpl(theProbe));
			}
		}
	}

	public void unregisterProbe(String probeId) {
		ProbeCommStateImpl state;
		synchronized (probeStates) {
			state = probeStates.remove(probeId);
		}
		if (null == state) {
			return;
		}
		PeriodicUpdate[] current;
		synchronized (updates) {
			current = updates.keySet().toArray(new PeriodicUpdate[0]);
		}
		for (int i = 0; i < current.length; i++) {
			current[i].unregister(state);
		}
	}

	public boolean isConnected() {
		if (StringHelper.isEmpty(registrarURL)) {
			return true;
		}
		return null != server && applyDhttpCommunication;
	}

	public String getServerOID() {
		return serverOID;
	}

	public void addPeriodicUpdate(PeriodicUpdate periodicUpdate) {
		ScheduledUpdate task = new ScheduledUpdate(periodicUpdate);
		synchronized (updates) {
			if (updates.containsKey(periodicUpdate)) {
				return;
			}
			updates.put(periodicUpdate, task);
		}
		scheduler.addEvent(task, Math.max(1, periodicUpdate.getUpdatePeriod()));
	}

	public void removePeriodicUpdate(PeriodicUpdate periodicUpdate) {
		ScheduledUpdate task;
		synchronized (updates) {
			task = updates.remove(periodicUpdate);
		}
		if (null != task) {
			scheduler.removeEvent(task);
		}
	}

	public void executePeriodicUpdate(PeriodicUpdate periodicUpdate) {
		new ScheduledUpdate(periodicUpdate).run();
	}

	public int getClonedProbesCount() {
		return 0;
	}

	public ProbeId[] getClonedProbeIds() {
		return new ProbeId[0];
	}

	public void setApplyDhttpCommunication(boolean b) {
		applyDhttpCommunication = b;
	}

	private ProbeCommStateImpl[] getProbeCommStates() {
		synchronized (probeStates) {
			return probeStates.values().toArray(new ProbeCommStateImpl[0]);
		}
	}

	/**
	 * Runs one periodic update for every registered probe, once the mediator is known.
	 */
	private class ScheduledUpdate implements Runnable {
		private final PeriodicUpdate update;

		ScheduledUpdate(PeriodicUpdate update) {
			this.update = update;
		}

		public void run() {
			if (!_ensureBasics()) {
				return;
			}
			ProbeCommStateImpl[] states = getProbeCommStates();
			for (int i = 0; i < states.length; i++) {
				try {
					if (update.executeUpdate(server, states[i])) {
						lastSuccessfulServerCommunication = System.currentTimeMillis();
					}
				} catch (RuntimeException e) {
					logger.warning("Update " + this + " failed for probe " + states[i].getProbeId(), e);
				}
			}
		}

		public String toString() {
			if (update instanceof IFixedTaskName) {
				return ((IFixedTaskName) update).getScheduledTaskName();
			}
			String name = update.getClass().getName();
			// "a.b.ServerUpdate" gives "Scheduled Update: ServerUpdate".
			return "Scheduled Update: " + name.substring(name.lastIndexOf(".") + 1);
		}
	}

	/**
	 * State of one probe as seen by the server communication.
	 */
	public class ProbeCommStateImpl implements ProbeCommState {
		private final ProbeId probeId;
		protected ProbeData probeData;
		private ProbeGroupData probeGroupData;
		private volatile boolean disabled = false;
		private volatile long disabledStartTime = -1;

		protected ProbeCommStateImpl(ProbeId probeId) {
			this.probeId = probeId;
		}

		public ProbeId getProbeId() {
			return probeId;
		}

		public synchronized ProbeData getProbeData() {
			if (null == probeData && null != cache) {
				probeData = cache.getProbe(probeId);
			}
			return probeData;
		}

		public synchronized ProbeGroupData getProbeGroupData() {
			if (null == probeGroupData && null != cache) {
				probeGroupData = cache.getProbeGroup(probeId);
			}
			return probeGroupData;
		}

		public int getListenerIndex() {
			return 0;
		}

		/**
		 * bucket, groupby, probe group and probe, the path a probe configuration query needs.
		 */
		public ArrayList<IQueryPathElement> getQueryPath() {
			ArrayList<IQueryPathElement> path = new ArrayList<IQueryPathElement>();
			path.add(new QueryPathElement("bucket", null, IQueryPathElement.Type.DATA_TYPE));
			path.add(GroupBy.MERCURY_SYSTEM_GROUP_BY.createQueryPathElement());
			path.add(getProbeGroupData().createQueryPathElement());
			path.add(getProbeData().createQueryPathElement());
			return path;
		}

		public void disableProbe() {
			if (!disabled) {
				disabled = true;
				disabledStartTime = System.currentTimeMillis();
			}
		}

		public void enableProbe() {
			disabled = false;
			disabledStartTime = -1;
		}

		public void resetDisabledStartTime() {
			if (disabled) {
				disabledStartTime = System.currentTimeMillis();
			}
		}

		public boolean probeDisabled() {
			return disabled;
		}

		/**
		 * An enabled probe always takes the update; a disabled one only when the update last ran
		 * at least DISABLED_RETRY_MILLIS ago (or never ran).
		 */
		public boolean processProbeUpdate(long lastUpdateTime) {
			if (!disabled || lastUpdateTime < 0) {
				return true;
			}
			return System.currentTimeMillis() - lastUpdateTime >= DISABLED_RETRY_MILLIS;
		}
	}

	/**
	 * Asks the server for the configuration of each probe (a probe config query) and passes the
	 * call profile rules it gets to handleCallProfileRuleUpdates.
	 */
	public class ConfigurationUpdate implements PeriodicUpdate, IFixedTaskName {
		private final NodeDataFactory nodeFactory;
		private final int updatePeriod;

		public ConfigurationUpdate(PropertiesUtil properties, NodeDataFactory nodeFactory) {
			this.nodeFactory = nodeFactory;
			this.updatePeriod = (int) (properties.getTimeDurationProperty("probe.config.update.period", 60 * 1000L) / 1000);
		}

		public int getUpdatePeriod() {
			return updatePeriod;
		}

		public boolean executeUpdate(RemoteServer server, ProbeCommState pcs) {
			ProbeData probe = pcs.getProbeData();
			if (null == probe) {
				return false;
			}
			ProbeConfigQuery query = new ProbeConfigQuery(pcs.getQueryPath());
			IWritable.DataIn input = new IWritable.DataIn.Impl((DataInput) null, nodeFactory, 0L);
			IQueryResult result = new RemoteQueryEngine(server).execute(query, input);
			if (!(result instanceof ProbeConfigQueryResult)) {
				logger.debug("No probe configuration for " + pcs.getProbeId() + ": " + result);
				return false;
			}
			ProbeConfigQueryResult config = (ProbeConfigQueryResult) result;
			if (null != config.serverOID) {
				serverOID = config.serverOID;
			}
			handleCallProfileRuleUpdates(config, probe);
			return true;
		}

		public void unregister(ProbeCommState pcs) {
		}

		/**
		 * Hook for the call profile rules of a probe's new configuration.
		 */
		protected void handleCallProfileRuleUpdates(ProbeConfigQueryResult newConfig, ProbeData probe) {
		}

		public String getScheduledTaskName() {
			return CONFIG_UPDATE;
		}
	}
}
