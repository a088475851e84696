/*
 * Runs the probe aggregator as a standalone diagnostics process and presents it to the rest of the
 * system as one external probe. The constructor derives the probe's name, groups and ProbeId from
 * properties. Next, initialize looks up the ProbeAggregator module and reports the version, and
 * start runs the base process before starting the aggregator. The same object answers registrar
 * callbacks, builds its own registration info and narrows permission keys to its probe group. The
 * analysis-run and keep-alive hooks accept their calls but do nothing.
 */
package com.melsaro.diagnostics.probeservice;

import com.melsaro.diagnostics.common.bootstrap.InstallUtil;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.auth.permissions.PermissionsFilter;
import com.melsaro.diagnostics.common.modules.auth.permissions.PermissionsKey;
import com.melsaro.diagnostics.common.modules.monitoring.MonitorModule;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.net.registrar.health.KeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.common.util.DiagnosticsProcess;
import com.melsaro.diagnostics.common.util.DiagnosticsProcess15;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.IMonitoringProfileControl;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.diagnostics.probe.enterprise.IExternalCommunication;
import com.melsaro.diagnostics.probe.enterprise.IRegistrarCommunication;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ProbeService extends DiagnosticsProcess15 implements ICurrentTime, IMainModule, IRegistrarCommunication.RegistrationData, PermissionsFilter, IExternalCommunication {
	private final String probeIdString;
	private final String systemGroupName;
	private final String probeGroupName;
	private final ProbeId probeId;
	private final String tenantId;
	private final String applicationName;

	private ProbeAggregator probeAggregator;

	/**
	 * A relative jar path handed to InstallUtil so the install directory can be located from a
	 * known file.
	 */
	private static final String EXAMPLE_PATH = "lib/event-channel.jar";

	static {
		String serverDirectory;

		// This runs at class load, before main, and any exception, not just an I/O error, falls
		// back to the current directory ".".
		try {
			serverDirectory = InstallUtil.getInstallDir(EXAMPLE_PATH).getCanonicalPath();
		} catch (Exception e) {
			serverDirectory = ".";
		}

		System.setProperty("server.dir", serverDirectory);
	}

	/**
	 * Its newModuleLoader supplies MyModuleLoader, an empty subclass, so loading behaves exactly
	 * as ModuleLoader itself.
	 */
	private static final ModuleLoaderSingletonFactory singletonFactory = new ModuleLoaderSingletonFactory("HP AppPulse Trace Probe Aggregator",
			"etc/probeaggregator.properties") {
		@Override
		protected ModuleLoader newModuleLoader() {
			return new MyModuleLoader();
		}
	};

	public ProbeService(PropertiesUtil properties, MonitorModule monitorModule) {
		super(properties, monitorModule);
		resourceManager = ResourceManager.getResourceManager(ProbeService.class);

		// Gather some basic information about the local environment
		String hostname = "<unknown>";
		try {
			// If the host cannot be resolved, "<unknown>" stays, giving a default name of
			// "ProbeAggregator-<unknown>".
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		}

		// By default the probe is named after the host it is running on
		probeIdString = properties.getProperty("agent.name", "ProbeAggregator-" + hostname);

		// A missing system.group or tier.name defaults to "Default" and a missing tenant.id to
		// "1"; application.name has no default and may stay null.
		systemGroupName = properties.getProperty("system.group", "Default");
		probeGroupName = properties.getProperty("tier.name", "Default");
		tenantId = properties.getProperty("tenant.id", "1");
		applicationName = properties.getProperty("application.name", null);
		// getId returns probeIdString, so this line must stay after that field is assigned, or the
		// ProbeId would be built with a null name.
		probeId = new ProbeId(getId(), probeGroupName, systemGroupName, ProbeData.EXTERNAL_PROBE_TYPE, tenantId, applicationName, null);
	}

	@Override
	public void initialize() {

		super.initialize();

		// The aggregator is looked up only after super.initialize() has run. start() uses this
		// field, so calling start before initialize fails with a NullPointerException.
		probeAggregator = getObjectByType(ProbeAggregator.class);
		probeAggregator.setProbeId(probeIdString);
		// This local string shadows the ProbeId field and only serves the version banner below.
		String probeId = getId();

		File path = getModuleLoader().getInstallDir();
		path = path.getParentFile(); // get the parent directory of
										// "installDir", which should be the
										// directory containing version.txt
		String probeVersion = Version.initVersionFromFile(new File(path, "version.txt"));
		RemoteHttpComponent.setProbeVersion(probeVersion);

		// For a probe named ProbeAggregator-node7, the banner ends with "'ProbeAggregator-node7',
		// version: " followed by the text read from version.txt.
		String versionLine = "HP AppPulse Trace .Net Agent '" + probeId + "', version: " + probeVersion;
		System.err.println(versionLine);
		LoggerManager.log("web", 3, versionLine);
	}

	@Override
	public void start() {
		super.start();
		// The base process starts first, then the aggregator.
		probeAggregator.start();
	}

	@Override
	public void shutdown() throws InterruptedException {
		super.shutdown();
	}

	public String getId() {
		return probeIdString;
	}

	public ProbeId getProbeId() {
		return probeId;
	}

	public String getName() {
		return "Probe Aggregator";
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public boolean enterpriseEnabled() {
		return true;
	}

	/**
	 * Exactly one probe is reported: this aggregator itself.
	 */
	public ProbeId[] getProbes() {
		return new ProbeId[] { probeId };
	}

	public ProbeId getProbeId(String probeIdString) {
		// The parameter shadows the field, so the argument is the receiver of equals. A null
		// argument throws NullPointerException, and any name that does not match yields null.
		if (probeIdString.equals(probeId.getId())) {
			return probeId;

		}

		return null;
	}

	public String getLogFile() {
		// For example, the name ProbeAggregator-node7 gives the install directory, a separator,
		// then "ProbeAggregator-node7.log", so changing agent.name changes the log path sent at
		// registration.
		return getModuleLoader().getInstallDir() + File.separator + probeIdString + ".log";
	}

	public String getProductModeString() {
		return "Enterprise";
	}

	public void getStatusTitleString(StringBuffer title) {
		title.append("Probe Aggregator");
	}

	public void getStatusBodyString(StringBuffer body) {
		body.append("Current mode: ");
		body.append(getProductModeString());
	}

	public IMonitoringProfileControl getMonitoringProfileControl() {
		return null;
	}

	public boolean isProbeExiting() {
		return false;
	}

	public IRegistrarCommunication.RegistrationData createRegistrationData() {
		// The service is its own RegistrationData, so registrar callbacks reach this object's
		// methods, such as createRegistrationInfo.
		return this;
	}

	public void startADRun(@SuppressWarnings("unused") String runId, @SuppressWarnings("unused") int srColoringPercent) {
		// do nothing
	}

	public boolean inADRun() {
		return false;
	}

	public String getRunId() {
		return null;
	}

	public void stopADRun() {
		// do nothing
	}

	public GroupBy getCurrentGroupBy() {
		// This throws on every call; the aggregator defines no grouping.
		throw new UnsupportedOperationException();
	}

	public OurByteOrder getNetworkByteOrder() {
		// The machine's native order is used, not a fixed one.
		return OurByteOrder.getNativeByteOrder();
	}

	public KeepAliveInfo createKeepAliveInfo(String keepAliveOID) {
		return new ProbeKeepAliveInfo(keepAliveOID);
	}

	public RegistrationInfo createRegistrationInfo(ProbeId probeId, String hostName, String protocol, int port) {
		// The probe registers under its OID, name and group with the fixed type "probe", then the
		// log file, JVM description, mode and two flags are added.
		ProbeRegistrationInfo ret = new ProbeRegistrationInfo(probeId.getOID(), probeId.getId(), hostName, protocol, port, "probe", probeId.groupName);

		ret.addLogFile(getLogFile());

		StringBuffer sb = new StringBuffer();
		// This builds "name version from vendor"; a missing property contributes an empty string
		// and leaves only the separators.
		sb.append(System.getProperty("java.vm.name", ""));
		sb.append(' ');
		sb.append(System.getProperty("java.vm.version", ""));
		sb.append(" from ");
		sb.append(System.getProperty("java.vm.vendor", ""));
		ret.setJvmDescription(sb.toString());
		ret.setPointsFile("Not Applicable");
		ret.setMode(getProductModeString());

		// Both attributes are the string "true", marking this registrant as a collector and as a
		// probe aggregator.
		ret.addGenericStringAttribute("IsCollector", Boolean.TRUE.toString());
		ret.addGenericStringAttribute("IsProbeAggregator", Boolean.TRUE.toString());

		return ret;
	}

	public void updateKeepAlive(@SuppressWarnings("unused") ProbeId probeId, @SuppressWarnings("unused") KeepAliveInfo info,
			@SuppressWarnings("unused") int secondsSinceLastKeepAlive) {
	}

	public static void main(String[] args) {
		// Startup is handed to DiagnosticsProcess together with the singleton factory, which
		// supplies MyModuleLoader.
		DiagnosticsProcess.startProcess(args, singletonFactory);
	}

	private static class MyModuleLoader extends ModuleLoader {
	}

	public PermissionsKey filterKey(PermissionsKey unfilteredKey) {
		// Keys that already name a customer or a server are rejected, as are keys with no user. An
		// accepted key is rebuilt from the username and this probe's group only, e.g. user "ops"
		// becomes ("ops", null, probe group, null).
		if (unfilteredKey.customerName != null || unfilteredKey.diagnosticsServerId != null) {
			throw new IllegalArgumentException();
		}

		if (unfilteredKey.username == null) {
			throw new IllegalArgumentException();
		}

		return new PermissionsKey(unfilteredKey.username, null, probeId.groupName, null);
	}

	public String getDefaultServerId() {
		return null;
	}
}
