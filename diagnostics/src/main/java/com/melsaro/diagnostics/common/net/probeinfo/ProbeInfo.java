/*
 * Keeps the mediator's record of one probe. This covers its identity (name, host, type, groups),
 * an immutable State snapshot that is swapped under a lock, the symbol and method tables that
 * decode its events, and a set of monitor metrics. Each root constructor takes a process-wide
 * unique id. updateState replaces the State and drops the cached RemoteProbe or ProbeData when the
 * OID, address, version or host address changes. getRemoteProbe looks up the probe's command
 * channel lazily through the registrar, and the time-sync callback uses it to estimate the clock
 * delta. createProbeData builds and caches the graph nodes, and write/getFromDataIn carry a few
 * identity fields.
 */
package com.melsaro.diagnostics.common.net.probeinfo;

import com.melsaro.diagnostics.common.bootstrap.InstallUtil;
import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.CompoundLongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitorMetric;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.MaxValueMetric;
import com.melsaro.diagnostics.common.modules.monitoring.StdDevMetric;
import com.melsaro.diagnostics.common.modules.timemanager.IOpalTimeUpdater;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTime;
import com.melsaro.diagnostics.common.modules.timemanager.TimeManager;
import com.melsaro.diagnostics.common.net.probe.RemoteProbe;
import com.melsaro.diagnostics.common.net.registrar.IRegistrar;
import com.melsaro.diagnostics.common.net.server.ServerLocator;
import com.melsaro.diagnostics.common.util.ConsumerId;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.collections.FourIntIntTokenTable;
import com.melsaro.diagnostics.common.util.collections.ListSet;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.exceptions.CommandException;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.symboltable.StringSymbolTableGen;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mercury.picocontainer.PicoContainer;

/**
 * Serves as a metric provider for its counters, as a writable query result that is never collated,
 * and as the IProbeInfo that the rest of the mediator passes around for one registered probe.
 */
public class ProbeInfo implements IMetricProvider, IProbeInfo, IWritable, IQueryResult
{
    /**
     * Looks up the localized metric descriptions by the keys below. Each metric is built with a
     * description string resolved once, at construction.
     */
    private static final IResourceManager RESOURCE_MANAGER = ResourceManager.getResourceManager(ResourceManagerKey.class);
    private static final String METRIC_DESCRIPTION_LWMD_EVENT_HEAP_COUNT = "metric.description.probeinfo.lwmd.event.heap.count";
    private static final String METRIC_DESCRIPTION_LWMD_EVENT_SAMPLE_COUNT = "metric.description.probeinfo.lwmd.event.sample.count";
    private static final String METRIC_DESCRIPTION_LWMD_EVENT_ENDSAMPLE_COUNT = "metric.description.probeinfo.lwmd.event.endsample.count";
    private static final String METRIC_DESCRIPTION_EVENT_DROPPED_COUNT = "metric.description.probeinfo.event.dropped.count";
    private static final String METRIC_DESCRIPTION_TRANSACTION_COUNT = "metric.description.probeinfo.transaction.count";
    private static final String METRIC_DESCRIPTION_FRAGMENT_ACTIVE_COUNT = "metric.description.probeinfo.fragment.active.count";
    private static final String METRIC_DESCRIPTION_FRAGMENT_DONE_COUNT = "metric.description.probeinfo.fragment.done.count";
    private static final String METRIC_DESCRIPTION_NODE_ACTIVE_COUNT = "metric.description.probeinfo.node.active.count";
    private static final String METRIC_DESCRIPTION_FRAGMENT_TOTAL_COUNT = "metric.description.probeinfo.fragment.total.count";
    private static final String METRIC_DESCRIPTION_NODE_TOTAL_COUNT = "metric.description.probeinfo.node.total.count";
    private static final String METRIC_DESCRIPTION_FRAGMENT_NODE_MAX = "metric.description.probeinfo.fragment.node.max";
    private static final String METRIC_DESCRIPTION_EVENT_DEVIATION = "metric.description.probeinfo.event_deviation";

	/**
	 * Keys read from the probe's PropertiesUtil in the properties-based constructor. The
	 * application key is public, so other code can read or write the same property.
	 */
	private static final String PROBE_METADATA_PROPERTY = "metadata";
	private static final String PROBE_IP_TO_REPORT = "probe_ip_to_report";
	public static final String PROBE_BELONGSTO_APPLICATION_PROPERTY = "application.name";

    
    /**
     * Shared by every instance. Both root constructors read and increment it while holding the
     * ProbeInfo class monitor, so ids handed out in one JVM are distinct and start at 0.
     */
    private static int nextAvailableUniqueId = 0;

    /**
     * Monitor for swapping state and for reading or writing probeWebController and probeData in
     * the methods that synchronize on it. It is separate from the instance monitor that
     * getMethodId uses.
     */
    private final Object lock = new Object();
    private final int uniqueId;
    private final String probeName;
    private String serviceName;
    private final String probeHostName;
    private final String systemGroupName;
    private final String probeIPs;
    private final String metricProviderName;
    private final String appServerTopologyNII;
    private final String virtualizationNII;
    private final String metadata;
    private final String ipToReport;
    
    /**
     * Starts from the application property, or null in the first root constructor. createProbeData
     * copies a non-empty value into ProbeData; the saved flag is only stored and returned here.
     */
    private String belongsToApplication;
    private boolean belongsToApplicationSaved;

    /**
     * Maps strings to int tokens. The tokens key both method tables below.
     */
    public final StringSymbolTableGen symbolTable;
    /**
     * Holds entries whose ids are assigned on the probe side through addLocation. In the
     * properties-based constructor, getId is blocked so no id can be allocated here.
     */
    public final MethodInfoTable locationDataTable;
    /**
     * Holds entries whose ids the mediator generates itself through getMethodId.
     */
    public final MethodInfoTable methodInfoTable;
    
    private final byte probeType;
    /**
     * Per-probe clock offset bookkeeping, updated by updateProbeMediatorTime and by the registered
     * time-sync callback.
     */
    public final OpalTime timeInfo;
    /**
     * Null in the first root constructor, so convertToTrackedConsumer can only be used on
     * instances built from properties.
     */
    private final ConsumerId consumerAddr;
    public final LongCounterMetric droppedEventCount;
    public final LongCounterMetric txnCounter;
    public final LongCounterMetric activeFragmentCounter;
    public final LongCounterMetric doneFragmentCounter;
    public final CompoundLongCounterMetric activeNodeCounter;
    public final LongCounterMetric totalNodeCounter;
    public final LongCounterMetric cummulativeFragmentTime;
    /**
     * Holds a ProbeDelayMetric, which reports the mean plus two standard deviations rather than
     * the plain deviation.
     */
    public final StdDevMetric eventTimeDeviation;
    public final MaxValueMetric maxFragmentNodeCount;
    /**
     * Initialized at the declaration, so both root constructors get these counters without
     * assigning them.
     */
    public final LongCounterMetric totalLWMDHeapCounter = new LongCounterMetric(
        "LWMD Heap Events", "events", RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_LWMD_EVENT_HEAP_COUNT));
    public final LongCounterMetric totalLWMDSampleCounter = new LongCounterMetric(
        "LWMD Sample Events", "events", RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_LWMD_EVENT_SAMPLE_COUNT));
    public final LongCounterMetric totalLWMDEndSampleCounter = new LongCounterMetric(
        "LWMD SampleEnd Events", "events", RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_LWMD_EVENT_ENDSAMPLE_COUNT));
    public IMonitorMetric bufferUsageMetric;
    public IMonitorMetric eventRate;
    
    /**
     * Replaced as a whole, never mutated, apart from its shared serverPortSet. Readers take it
     * once through currentState() so all fields come from the same snapshot.
     */
    private State state;
    
//  cache the probe ProbeData
    private ProbeData probeData;
    
    /**
     * Must not be accessed directly. It may be <code>null</code>.
     */
    private RemoteProbe probeWebController;
    private static String installDir; // used by ConsumerId

    // app-map parents of the methods open in the tree the current thread is rolling up,
    // innermost last per method
    private final ThreadLocal<Map<MethodInfoTable.MethodData, List<IAggregateTreeNode>>> appMapParents =
        new ThreadLocal<Map<MethodInfoTable.MethodData, List<IAggregateTreeNode>>>() {
            // Each thread gets its own empty map on its first get(), so concurrent roll-ups never
            // see each other's stacks.
            protected Map<MethodInfoTable.MethodData, List<IAggregateTreeNode>> initialValue() {
                return new HashMap<MethodInfoTable.MethodData, List<IAggregateTreeNode>>();
            }
        };

    static {
    	// Resolved once, when the class loads, from a per-server etc path built from the server
    	// index. It stays null when InstallUtil returns no directory, and that value is passed to
    	// every ConsumerId.
    	File installDirFile = InstallUtil.getInstallDir("./etc" + ServerId.getServerIndex() + "/");
    	if(installDirFile != null)
    		installDir = installDirFile.getAbsolutePath();
    	else
    		installDir = null;
    }
    
    /**
     * Uses verify port 0, fresh symbol and method tables, and an empty run id. Through the next
     * constructor, the probe name also becomes both group names.
     */
    public ProbeInfo(String hostName, String probeName, String probeOID, String versionInfo, byte probeType, String serviceName)
    {
        this(hostName, probeName, probeOID, versionInfo, probeType, 0, new StringSymbolTableGen(), new MethodInfoTable(), "", serviceName);
    }
    
    public static ProbeInfo getFromDataIn(IWritable.DataIn input) throws IOException
    {
        // The read order mirrors write(): version, host, OID, type, id, name, version info. No
        // service name is read, since write() does not emit one. The version and id are read and
        // discarded, so the new instance gets a fresh local unique id.
        input.readByte();
        String hostName = input.readAnyString();
        String oid = input.readAnyString();
        byte type = input.readByte();
        input.readInt();
        String name = input.readAnyString();
        String versionInfo = input.readAnyString();
        // write() emits no service name, so the copy has none until setServiceName is called.
        String serviceName = null;
        return new ProbeInfo(hostName, name, oid, versionInfo, type, serviceName);
    }

    /**
     * Uses the probe name as both the probe group and the system group, and passes a null
     * data-pulling token.
     */
    public ProbeInfo(
        String hostName, final String probeName, String probeOID, String versionInfo, byte probeType,
        int verifyPort, StringSymbolTableGen symbolTable, MethodInfoTable locationDataTable, String runId, String serviceName)
    {
        this(hostName, probeName, probeOID, probeName, probeName, versionInfo,
             probeType, verifyPort, symbolTable, locationDataTable, runId, null, serviceName);
    }

    public ProbeInfo(
        String hostName, String probeName, String probeOID, String probeGroupName, String systemGroupName,
        String versionInfo, byte probeType, int verifyPort, StringSymbolTableGen symbolTable,
        MethodInfoTable locationDataTable, String runId, String dataPullingToken, String serviceName)
    {
        // The initial State has null probe and host addresses and probeOnLocalhost false, so the
        // first getRemoteProbe leaves the proxy's object host unset.
        this(hostName, probeName, systemGroupName, probeType,
             new State(probeOID, null, null, probeGroupName, versionInfo, runId, dataPullingToken, false, verifyPort),
             new OpalTime(3), symbolTable, locationDataTable, serviceName);
    }

    /**
     * Takes a ready-made State, time and location table. IPs, consumer tracking, NII values and
     * metadata all stay null here.
     */
    public ProbeInfo(String hostName, String probeName, String systemGroupName, byte probeType, State state,
        OpalTime timeInfo, StringSymbolTableGen symbolTable, MethodInfoTable locationDataTable, String serviceName)
    {
        synchronized(ProbeInfo.class) {
            uniqueId = nextAvailableUniqueId++;
        }
        this.symbolTable = symbolTable;
        this.locationDataTable = locationDataTable;
        this.methodInfoTable = new MethodInfoTable();
        
        // Lowercasing happens before metricProviderName is built, so a host "HostA" gives the
        // provider name "probe on hosta".
        if(HostData.shouldUseLowercaseHostnames()) {
            hostName = hostName.toLowerCase();
        }
        this.probeHostName = hostName;
        this.probeIPs = null;
        
        this.probeName = probeName;
        this.serviceName = serviceName;
        this.systemGroupName = systemGroupName;
        this.probeType = probeType;
        this.timeInfo = timeInfo;
        this.metricProviderName = probeName + " on " + hostName;
        this.consumerAddr = null;
        this.state = state;
        this.appServerTopologyNII = null;
        this.virtualizationNII = null;
        this.metadata = null;
        this.ipToReport = null;
        this.belongsToApplication = null;
        this.belongsToApplicationSaved = false;
        this.droppedEventCount = new LongCounterMetric(this.metricProviderName, "dropped events",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_EVENT_DROPPED_COUNT));
        this.txnCounter = new LongCounterMetric(this.metricProviderName, "transactions",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_TRANSACTION_COUNT));
        this.activeFragmentCounter = new LongCounterMetric(this.metricProviderName, "active fragments",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_FRAGMENT_ACTIVE_COUNT));
        this.doneFragmentCounter = new LongCounterMetric(this.metricProviderName, "active fragments",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_FRAGMENT_DONE_COUNT));
        this.activeNodeCounter = new CompoundLongCounterMetric(this.metricProviderName, "active nodes",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_NODE_ACTIVE_COUNT), false);
        this.cummulativeFragmentTime = new LongCounterMetric(this.metricProviderName, "total fragment time",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_FRAGMENT_TOTAL_COUNT));
        this.totalNodeCounter = new LongCounterMetric(this.metricProviderName, "total nodes",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_NODE_TOTAL_COUNT));
        this.maxFragmentNodeCount = new MaxValueMetric(this.metricProviderName, "max fragment node count",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_FRAGMENT_NODE_MAX));
        // The delay metric is named "probe delay" rather than after the provider, unlike the
        // counters above.
        this.eventTimeDeviation = new ProbeDelayMetric("probe delay", "milliseconds",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_EVENT_DEVIATION));
    }

    /**
     * Builds an instance from a registration. Identity comes from the arguments, addresses from
     * the detector, and optional metadata from the probe properties.
     */
    public ProbeInfo(String probeId, byte probeType, String probeGroup, String systemGroup,
                     String version, String registeredOID, String hostName,
                     AddressDetector addressDetector, String probeIPs, int verifyPort,
                     String runId, String dataPullingToken, PropertiesUtil prop, boolean shouldUseHostForAddr, String serviceName)
    {
        synchronized(ProbeInfo.class) {
            uniqueId = nextAvailableUniqueId++;
        }

        symbolTable = new StringSymbolTableGen();
        // getId throws UnsupportedOperationException, so entries can only be placed at probe-given
        // ids through set, as addLocation does.
        locationDataTable = new MethodInfoTable() {
            public int getId(int key1, int key2, int key3, int key4) {
                throw new UnsupportedOperationException("This table is read-only");
            }
        };
        methodInfoTable = new MethodInfoTable();
        
        if(HostData.shouldUseLowercaseHostnames()) {
            probeHostName = hostName.toLowerCase();
        }
        else {
            probeHostName = hostName;
        }
        this.probeIPs = probeIPs;
        
        this.probeName = probeId;
        this.serviceName = serviceName;
        this.systemGroupName = systemGroup;
        this.probeType = probeType;
        this.timeInfo = new OpalTime(3);
        this.metricProviderName = probeName + " on " + hostName;
        this.appServerTopologyNII = null;
        this.virtualizationNII = null;
        // These three values are copied once here. createProbeData later pushes non-empty metadata
        // and application name into ProbeData.
        this.metadata = prop.getProperty(PROBE_METADATA_PROPERTY);
        this.ipToReport = prop.getProperty(PROBE_IP_TO_REPORT);
        this.belongsToApplication = prop.getProperty(PROBE_BELONGSTO_APPLICATION_PROPERTY);
        this.belongsToApplicationSaved = false;
        // The host address comes from the detector, which replaces a loopback address with the
        // local host address. probeOnLocalhost is false for an es-probe detector even on loopback.
        this.state = new State(registeredOID, addressOrHost(shouldUseHostForAddr, addressDetector),
            addressDetector.getHostAddress(), probeGroup, version, runId, dataPullingToken,
            addressDetector.isProbeOnLocalhost(), verifyPort);

        this.droppedEventCount = new LongCounterMetric(this.metricProviderName, "dropped events",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_EVENT_DROPPED_COUNT));
        this.txnCounter = new LongCounterMetric(this.metricProviderName, "transactions",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_TRANSACTION_COUNT));
        this.activeFragmentCounter = new LongCounterMetric(this.metricProviderName, "active fragments",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_FRAGMENT_ACTIVE_COUNT));
        this.doneFragmentCounter = new LongCounterMetric(this.metricProviderName, "active fragments",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_FRAGMENT_DONE_COUNT));
        this.activeNodeCounter = new CompoundLongCounterMetric(this.metricProviderName, "active nodes",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_NODE_ACTIVE_COUNT), false);
        this.cummulativeFragmentTime = new LongCounterMetric(this.metricProviderName, "total fragment time",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_FRAGMENT_TOTAL_COUNT));
        this.totalNodeCounter = new LongCounterMetric(this.metricProviderName, "total nodes",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_NODE_TOTAL_COUNT));
        this.maxFragmentNodeCount = new MaxValueMetric(this.metricProviderName, "max fragment node count",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_FRAGMENT_NODE_MAX));
        this.eventTimeDeviation = new ProbeDelayMetric("probe delay", "milliseconds",
            RESOURCE_MANAGER.getString(METRIC_DESCRIPTION_EVENT_DEVIATION));

        // Built last; it receives the install directory resolved in the static initializer.
        this.consumerAddr = new ConsumerId(prop, probeId, installDir);
    }
    
	public void setBelongsToApplication(String belongsToApplication) {
		this.belongsToApplication = belongsToApplication;
	}

	public String getBelongsToApplication() {
		return this.belongsToApplication;
	}

	public boolean isBelongsToApplicationSaved() {
		return belongsToApplicationSaved;
	}

	public void setBelongsToApplicationSaved(boolean belongsToApplicationSaved) {
		this.belongsToApplicationSaved = belongsToApplicationSaved;
	}

    /**
     * Swaps in a new State built from a fresh registration. The new State starts with an empty
     * serverPortSet, so ports recorded with updatePortNumbers before this call are not carried
     * over.
     */
    public void updateState(String registeredOID, String version, String probeGroup, AddressDetector addressDetector,
                            String probeIPs, int verifyPort, String runId, String dataPullingToken, boolean shouldUseHostForAddr)
    {
        // Computed outside the lock because it reads only the final host name and the detector.
        String address = addressOrHost(shouldUseHostForAddr, addressDetector);
        synchronized(lock) {
            // The OID and version checks call equals on the old values, so those must be non-null.
            // The address may be null (the first constructors pass null) and is compared with
            // StringHelper.isEqual.
            if (!state.probeOID.equals(registeredOID) ||
                !StringHelper.isEqual(state.probeAddress, address) ||
                !state.versionInfo.equals(version)) {
                // Clearing the controller makes the next getRemoteProbe look it up again under the
                // new OID and address.
                probeWebController = null;
            }
            if (!StringHelper.isEqual(state.probeHostAddress, addressDetector.getHostAddress())) {
                // Clearing the cache makes the next createProbeData rebuild the nodes with the new
                // host address.
                probeData = null;
            }
            // A null token means "unchanged" and keeps the previous one.
            if (null == dataPullingToken) {
                dataPullingToken = state.dataPullingToken;
            }
            state = new State(registeredOID, address, addressDetector.getHostAddress(),
                              probeGroup, version, runId, dataPullingToken,
                              addressDetector.isProbeOnLocalhost(), verifyPort);
        }
    }

    /**
     * Returns the stored probe host name when asked to use the host, or otherwise the detector's
     * raw address.
     */
    private String addressOrHost(boolean shouldUseHostForAddr, AddressDetector addressDetector) {
        return shouldUseHostForAddr ? probeHostName : addressDetector.getAddress();
    }

    /**
     * Replaces the State only when the run id differs, including changes to or from null. For
     * example, old null and new "r2" replace, old "r1" and new null replace, and both null keep
     * the state. The copy constructor keeps the same port set.
     */
    public void updateState(String runId)
    {
        synchronized(lock) {
            if ((null == state.runId && null != runId) ||
                (null != state.runId && !state.runId.equals(runId))) {
                state = new State(state, runId);
            }
        }
    }
    
    /**
     * Reads the field under the lock so callers see the latest published snapshot. Later swaps do
     * not affect the State a caller already holds.
     */
    public State currentState()
    {
        State state;
        synchronized(lock) {
            state = this.state;
        }
        return state;
    }

    /**
     * ListSet.add returns true only for a port not already present. Only then is the whole set
     * pushed to the cached ProbeData, if there is one.
     */
    public void updatePortNumbers(String portId)
    {
        if(currentState().serverPortSet.add(portId) == true &&
           null != this.probeData)
        {
            this.probeData.updateAppServerPorts(currentState().serverPortSet);
        }
    }

    /**
     * Applies a time delta computed by the caller. The system property mercury.smoketime set to
     * true skips everything. A probe on localhost gets delta 0 and is never registered for
     * periodic updates.
     */
    public void updateProbeMediatorTime(TimeManager timeManager, long delta, boolean registerForTimeSynchUpdates,
                                        final PicoContainer pico)
    {
        boolean smoketime = Boolean.getBoolean("mercury.smoketime");
        if (!smoketime) {
            if (currentState().probeOnLocalhost) {
                if (Loggers.TIME_SYNC.isEnabledFor(5)) {
                    Loggers.TIME_SYNC.debug("Probe ["+ this +
                                            "] is on localhost.  Ignoring calculated time delta of "+ delta);
                }
                delta = 0;

                if (registerForTimeSynchUpdates) {
                    if (Loggers.TIME_SYNC.isEnabledFor(5)) {
                        Loggers.TIME_SYNC.debug("Probe ["+ this +
                                                "] is on localhost.  Not registering for time synch updates.");
                    }
                    registerForTimeSynchUpdates = false;
                }
            }
            else {
                if (Loggers.TIME_SYNC.isEnabledFor(5)) {
                    Loggers.TIME_SYNC.debug("Probe ["+ this +"] time delta update with ["+ delta +" ms.]");
                }
            }

            // The delta is recorded against the mediator's current local time. On localhost it is
            // the forced 0.
            timeInfo.updateTimeDeltasFromTime(timeManager.getLocalTime(), delta);
            if (registerForTimeSynchUpdates) {
                registerForTimeSynchUpdates(timeManager, pico);
            }
        }
    }
    
    /**
     * Registers a callback through which the time manager periodically re-measures this probe's
     * offset. The callback's return value is the manager's sync status on success and false on
     * failure.
     */
    public void registerForTimeSynchUpdates(final TimeManager theTimeManager, final PicoContainer pico)
    {
        theTimeManager.manageTime(timeInfo, new IOpalTimeUpdater() {
                public boolean update(TimeManager timeManager, OpalTime time)
                {
                    // The callback must only be invoked for this probe's OpalTime and for the
                    // manager it was registered with; anything else throws IllegalStateException.
                    if (time != timeInfo) {
                        throw new IllegalStateException("Unexpected OpalTime; expected["+ timeInfo +"]; received["+ time +"]");
                    }
                    if (timeManager != theTimeManager) {
                        throw new IllegalStateException("Unexpected TimeManager; expected["+ theTimeManager +"]; received["+ timeManager +"]");
                    }

                    // Passing create as true may contact the registrar, so a probe that has not
                    // registered yet yields null and falls to the warning branch.
                    RemoteProbe probeController = getRemoteProbe(pico);
                    if (null != probeController) {
                        // A probe on localhost shares the mediator's clock, so nothing is
                        // measured.
                        if (currentState().probeOnLocalhost) {
                            return timeManager.isTimeSynched();
                        }
                        else {
                            try {
                                // estimate the delta from the midpoint of the round trip to the probe
                                OpalTime mediatorTime = timeManager.getLocalTime();
                                long localTimeBefore = timeManager.getCurrentTime();
                                long probeTime = probeController.getCurrentTime();
                                long localTimeAfter = timeManager.getCurrentTime();
                                // The probe's clock is assumed to be read at the midpoint of the
                                // round trip. For example, before 1000, probe 5000 and after 1040
                                // give deltaAdjust 20 and delta 1040-20-5000 = -3980.
                                long deltaAdjust = (localTimeAfter - localTimeBefore) / 2;
                                long oldDelta = time.getTimeDelta(mediatorTime.getLocalEnv());
                                long delta = localTimeAfter - deltaAdjust - probeTime;
                                
                                time.updateTimeDeltasFromTime(mediatorTime, delta);
                                
                                Logger logger;
                                // A change of under 5000 ms goes through an infrequent logger
                                // keyed on the success and failure messages. A larger jump is
                                // logged through the plain logger each time.
                                if (Math.abs(oldDelta - delta) < 5000) {
                                    logger = InfrequentLogger.getInfrequentLogger(timeManager.getLogger(),
                                                                                  probeName +" time sync succeeded",
                                                                                  probeName +" time sync failed",
                                                                                  Long.MAX_VALUE);
                                }
                                else {
                                    logger = timeManager.getLogger();
                                }
                                logger.info("time synchronization with probe "+ probeName +" succeeded. old delta: "+
                                            oldDelta +" new delta: "+ delta);
                                return timeManager.isTimeSynched();
                            }
                            catch (CommandException ce) {
                                // The failure logger is keyed with the messages swapped relative
                                // to the success path, so success and failure reports alternate
                                // rather than repeat.
                                InfrequentLogger.getInfrequentLogger(timeManager.getLogger(),
                                                                     probeName +" time sync failed",
                                                                     probeName +" time sync succeeded",
                                                                     Long.MAX_VALUE)
                                    .warning("Unable to synchronize time for probe "+ probeName +
                                             " Exception is: "+ ce.getDetail());

                                return false;
                            }
                        }
                    }
                    else {
                        // With no controller, nothing is measured and the round counts as not
                        // synchronized.
                        InfrequentLogger.getInfrequentLogger(timeManager.getLogger(),
                                                             probeName +" time sync failed",
                                                             probeName +" time sync succeeded",
                                                             Long.MAX_VALUE)
                            .warning("Unable to synchronize time for probe "+ probeName +
                                     ", no probe command channel (may not have registered yet)");
                        return false;
                    }
                }
            });
    }

    public RemoteProbe getRemoteProbe(PicoContainer pico)
    {
        return getRemoteProbe(true, pico);
    }

    /**
     * Returns the cached controller or, when create is true, fetches one from the registrar
     * outside the lock. If another thread cached one meanwhile, that one wins. An
     * IllegalStateException from the locked block is swallowed, and the fetched proxy is returned
     * without being cached.
     */
    public RemoteProbe getRemoteProbe(boolean create, PicoContainer pico)
    {
        RemoteProbe remoteProbe;
        State currentState;
        synchronized(lock) {
            remoteProbe = probeWebController;
            currentState = state;
        }

        if(null == remoteProbe && create) {
            // The container must hold a ServerLocator; the lookup result is cast without a check.
            IRegistrar registrar = ((ServerLocator)pico.getComponentInstanceOfType(ServerLocator.class)).getRegistrar();
            if(registrar == null)
                System.out.println("*** ProbeInfo.getRemoteProbe: registrar is null");
            if(null != registrar) {
                // Looked up by the OID from the snapshot taken under the lock, so a concurrent
                // updateState does not mix old and new values.
                remoteProbe = (RemoteProbe)registrar.get(currentState.probeOID, "probe", pico);
                try {
                    if(remoteProbe != null)
                    {
                        synchronized(lock) {
                            if(null != probeWebController) {
                                remoteProbe = probeWebController;
                            }
                            else {
                                // A null probe address, as in State objects from the early
                                // constructors, leaves the proxy's default host in place.
                                if (currentState.probeAddress != null) {
                                    remoteProbe.setObjectHost(currentState.probeAddress);
                                }
                            }
                            probeWebController = remoteProbe;
                        }
                    }
                }
                catch(IllegalStateException ise) {}
            }
        }
        return remoteProbe;
    }
    
    public String getMetricProviderName()
    {
        return metricProviderName;
    }
    
    public int getUniqueId()
    {
        return uniqueId;
    }
    
    public String getProbeName()
    {
        return probeName;
    }
    
	public String getServiceName() {
		return serviceName;
	}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
    
    public String getProbeHostName()
    {
        return probeHostName;
    }

    /**
     * Joins name and host with a dash; for example, probe "p1" on "hosta" gives "p1-hosta".
     */
    public String getProbeLogName()
    {
        return getProbeLogName(getProbeName(), getProbeHostName());
    }

    public static String getProbeLogName(String probeName, String probeHost)
    {
        return probeName +"-"+ probeHost;
    }
    
    public byte getProbeType()
    {
        return probeType;
    }
    
    public String getProbeTypeName()
    {
        return getProbeTypeName(probeType);
    }
    
    /**
     * Types missing from ProbeData's table, including any unregistered byte value, are reported as
     * "unknown".
     */
    public static String getProbeTypeName(byte probeType)
    {
        String probeTypeName = ProbeData.TYPE_STRING_BY_ID.get(probeType);
        if(null == probeTypeName) {
            probeTypeName = "unknown";
        }
        return probeTypeName;
    }
    
    public String getAmCustomerName(String defaultCustomer)
    {
        // The group is matched case-insensitively; any other group gets the caller's default
        // customer.
        if("Mercury System".equalsIgnoreCase(currentState().probeGroupName)) {
            return "Mercury System";
        }
        return defaultCustomer;
    }
    
    public String getSystemGroup()
    {
        return systemGroupName;
    }
    
    public String getProbeGroup()
    {
        return state.probeGroupName;
    }
    
    public String getOID()
    {
        return state.probeOID;
    }    

    // add a new method to the method data table whose ID matches the one generated on the probe side
   public MethodInfoTable.MethodData addLocation(int id, int calleeClassNameToken, int calleeMethodNameToken, int layerToken, 
                                   int callerClassNameToken, int callerMethodNameToken,
                                   int callerLineNumber, int layerTypeId)
   {
      // Stores the entry at the probe-assigned id, keyed by callee class, method and layer tokens
      // with 0 as the fourth key. The caller fields are then written onto the returned object.
      MethodInfoTable.MethodData methodData = (MethodInfoTable.MethodData)locationDataTable.set(id,
              calleeClassNameToken, calleeMethodNameToken, layerToken, 0);
      methodData.callerLineNumber = callerLineNumber;
      methodData.callerClassNameId = callerClassNameToken;
      methodData.callerMethodNameId = callerMethodNameToken;
      methodData.layerTypeId = layerTypeId;
      return methodData;

   }

    /**
     * Opens a method in the app map under the given parent node. Each call is closed by
     * collapseMethodParent when the traversal leaves the method.
     */
    public void setCurrentAppMapParent(IAggregateTreeNode parent, MethodInfoTable.MethodData md)
    {
        // A list per method lets recursive or repeated openings stack: each call pushes its
        // parent, and the innermost is last.
        Map<MethodInfoTable.MethodData, List<IAggregateTreeNode>> parents = appMapParents.get();
        List<IAggregateTreeNode> stack = parents.get(md);
        if(null == stack) {
            stack = new ArrayList<IAggregateTreeNode>();
            parents.put(md, stack);
        }
        stack.add(parent);
    }

    /**
     * Closes the innermost open app-map parent of the method. A method that was never opened
     * (no complete method info) is ignored.
     */
    public void collapseMethodParent(MethodInfoTable.MethodData md)
    {
        Map<MethodInfoTable.MethodData, List<IAggregateTreeNode>> parents = appMapParents.get();
        List<IAggregateTreeNode> stack = parents.get(md);
        if(null != stack) {
            // Pops the innermost parent. An emptied list is removed from the map, so a stored list
            // is never empty and the map only holds open methods.
            stack.remove(stack.size() - 1);
            if(stack.isEmpty()) {
                parents.remove(md);
            }
        }
    }

    // gets method id for a method in the mediator's table, creating one as needed if it is not there
    public synchronized int getMethodId(String className, String methodName, String layerName, String argument)
    {
        // Stays 0 if the table overflows, so callers get id 0 rather than an exception.
        int methodId = 0;
        try {
            // A null part is keyed with token -1, so a method with no argument still gets its own
            // distinct entry.
            int classNameToken = (null == className) ? -1 : symbolTable.getToken(className);
            int methodNameToken = (null == methodName) ? -1 : symbolTable.getToken(methodName);
            int layerNameToken = (null == layerName) ? -1 : symbolTable.getToken(layerName);
            int argumentToken = (null == argument) ? -1 : symbolTable.getToken(argument);
            // getData returns the existing entry for these four tokens or creates one.
            MethodInfoTable.MethodData methodData =
                    (MethodInfoTable.MethodData)methodInfoTable.getData(classNameToken, methodNameToken, layerNameToken, argumentToken);
            methodData.callerLineNumber = 0;
            methodData.layerTypeId = symbolTable.getToken("method");
            methodId = methodData.id;
        }
        catch(FourIntIntTokenTable.TableOverflowException toe)
        {
            String msg = "method table full for probe " + currentState().probeOID;
            // The logger is keyed on the message itself, so repeated overflows for the same probe
            // OID are throttled.
            InfrequentLogger.getInfrequentLogger(Loggers.COMMON, msg, null, Long.MAX_VALUE).severe(msg);
        }
        return methodId;
    }

    public String toString()
    {
        return this.probeName;
    }
    
    /**
     * Records how late an event is; for example, a stamp of 10000 seen at 10250 adds 250 ms. Calls
     * are serialized on the metric so concurrent adjusts do not interleave.
     */
    public void recordEventTimeDelta(long eventTimeStamp)
    {
        long currentTime = System.currentTimeMillis();
        synchronized(this.eventTimeDeviation)
        {
            this.eventTimeDeviation.adjust(currentTime - eventTimeStamp);
        }
    }
    
    public String convertToTrackedConsumer(String consumer)
    {
        return consumerAddr.getAndTrack(consumer);
    }
    
    public boolean shouldPullData()
    {
        return shouldPullData(getProbeType());
    }

    /**
     * Ignores the type and returns false, so shouldPullData() is false for every instance.
     */
    private static boolean shouldPullData(byte probeType)
    {
        return false;
    }
    
    public HostData createHostData()
    {
        // Describes the host by name, probe IPs and system group; the address is filled in later
        // by createProbeData.
        return new HostData(getProbeHostName(), null, probeIPs, systemGroupName);
    }
    
    /**
     * Returns the cached node if present. Otherwise it builds a host node and a probe node, swaps
     * them for the symbol manager's reference instances, and corrects the host address. It then
     * applies optional NII values, metadata, application and ports, notifying the symbol manager
     * once for the probe node.
     */
    public ProbeData createProbeData(ISymbolManager symbolManager)
    {
        synchronized(lock) {
            if(null != probeData) {
                return probeData;
            }
        }
        
        // create and cache the handles to the HostData and ProbeData
        HostData host = createHostData();

        // From here on, host is the symbol manager's reference instance, so setInfo below changes
        // that shared node.
        host = symbolManager.getReferenceNodeData(host);
        
        String hostAddress = host.getAddress();
        String probeHostAddressSnapshot;
        ProbeData dataToReturn;
        synchronized(lock) {
            // The host address is snapshotted under the same lock as the cache write, so the
            // address and the cached node match one State.
            probeHostAddressSnapshot = currentState().probeHostAddress;
            dataToReturn = new ProbeData(getProbeName(), getProbeTypeName(), host);
            probeData = symbolManager.getReferenceNodeData(dataToReturn);
        }
        if(null == hostAddress || !hostAddress.equals(probeHostAddressSnapshot))
        {
            host.setInfo(0, NIIKey.address.toString(), probeHostAddressSnapshot);
            symbolManager.infoUpdated(host);
        }
        
        // Collects whether anything changed so that infoUpdated is called at most once for the
        // probe node.
        boolean updateProbeData = false;
        if(!StringHelper.isEmpty(this.appServerTopologyNII)) {
            this.probeData.setInfo(0, NIIKey.app_server_topology, this.appServerTopologyNII);
            updateProbeData = true;
        }

        if(!StringHelper.isEmpty(this.virtualizationNII)) {
            host.setInfo(0, NIIKey.vm_guest.toString(), this.virtualizationNII);
            updateProbeData = true;
        }
        
		if (!StringHelper.isEmpty(this.metadata)) {
			this.probeData.updateMetadata(this.metadata);
			updateProbeData = true;
		}

		if (!StringHelper.isEmpty(this.belongsToApplication)) {
			this.probeData.updateBelongsToApplication(this.belongsToApplication);
			updateProbeData = true;
		}
		
		// Ports recorded before the node existed are applied here; later ones arrive through
		// updatePortNumbers.
		List<String> ports = currentState().serverPortSet;
		if(!ports.isEmpty()) {
			this.probeData.updateAppServerPorts(ports);
			updateProbeData = true;
		}

        if(updateProbeData) {
            symbolManager.infoUpdated(this.probeData);
        }

        return dataToReturn;
    }
    
    /**
     * Builds a fresh, uncached node without a symbol manager, leaving the cache and host address
     * untouched.
     */
    public ProbeData createProbeData()
    {
        return new ProbeData(getProbeName(), getProbeTypeName(), createHostData());
    }
    
    public ProbeGroupData createProbeGroupData()
    {
        // Takes the group from the current snapshot, so it reflects the last updateState.
        return new ProbeGroupData(currentState().probeGroupName);
    }
    
    /**
     * Reports mean + 2 × stddev. For example, a mean of 100 ms with a stddev of 15 ms reports 130.
     */
    class ProbeDelayMetric extends StdDevMetric {
        public ProbeDelayMetric(String name, String type, String description)
        {
            super(name, type, description);
        }
        
        public Number getValue()
        {
            double stddev = super.getValue().doubleValue();
            return getMean() + (2.0 * stddev);
        }
    }
    
    /**
     * Every field is final. serverPortSet is the only mutable part, and the run-id copy shares it.
     */
    public static final class State {
        public final String probeOID;
        public final String probeAddress;
        public final String probeHostAddress;
        public final String probeGroupName;
        public final String versionInfo;
        public final String runId;
        public final String dataPullingToken;
        public final boolean probeOnLocalhost;
        public final int verifyPort;
        public final ListSet<String> serverPortSet;

        public State(String probeOID, String probeAddress, String probeHostAddress,
                     String probeGroupName, String versionInfo, String runId, String dataPullingToken,
                     boolean probeOnLocalhost, int verifyPort)
        {
            this.probeOID = probeOID;
            this.probeAddress = probeAddress;
            this.probeHostAddress = probeHostAddress;
            this.probeGroupName = probeGroupName;
            this.versionInfo = versionInfo;
            this.runId = runId;
            this.dataPullingToken = dataPullingToken;
            this.probeOnLocalhost = probeOnLocalhost;
            this.verifyPort = verifyPort;
            // Each freshly registered State starts with its own empty port set.
            this.serverPortSet = new ListSet<String>();
        }

        /**
         * Shares the same ListSet with the source, so ports added through either State are seen by
         * both.
         */
        public State(State toCopy, String runId)
        {
            this.probeOID = toCopy.probeOID;
            this.probeAddress = toCopy.probeAddress;
            this.probeHostAddress = toCopy.probeHostAddress;
            this.probeGroupName = toCopy.probeGroupName;
            this.versionInfo = toCopy.versionInfo;
            this.dataPullingToken = toCopy.dataPullingToken;
            this.probeOnLocalhost = toCopy.probeOnLocalhost;
            this.verifyPort = toCopy.verifyPort;
            this.serverPortSet = toCopy.serverPortSet;
            this.runId = runId;
        }
    }
    
    public Serializable getOldSerializedObject(){
        return this;
    }
    
    /**
     * Returning false tells the query layer never to merge instances; collateResult is then never
     * needed.
     */
    public boolean isCollatable(){
        return false;
    }
    
    public void collateResult(IQueryResult otherResult){
        //nothing to do, instances aren't collatable
    }
    
    public Class<?> getWritableClass()
    {
        return this.getClass();
    }
    
    /**
     * Writes version marker 16, then host, OID, type, id, name and version in the order
     * getFromDataIn reads them. Groups, service name and addresses are not written.
     */
    public void write(IWritable.DataOut output) throws IOException
    {
        output.writeCycloneVersion(16);
        output.writeAnyString(getProbeHostName(), "hostName");
        output.writeAnyString(getOID(), "OID");
        output.writeByte(getProbeType(), "type");
        output.writeInt(getUniqueId(), "id");
        output.writeAnyString(getProbeName(), "name");
        output.writeAnyString(state.versionInfo, "version");
    }
    
    /**
     * Subclasses supply the raw address and the loopback test; the final method and localhost rule
     * here build on them.
     */
    public static abstract class AddressDetector {
    	protected final boolean eventSimProbe;
    	private final Logger logger;
    	
    	public AddressDetector(String probeVersion, Logger logger) {
    		// probeVersion must be non-null; only the exact string "es-probe" marks an
    		// event-simulator probe.
    		this.eventSimProbe = probeVersion.equals("es-probe");
    		this.logger = logger;
    	}
    	
    	public abstract String getAddress();
    	public abstract boolean isLoopbackAddress();
    	
    	/**
    	 * A loopback address is replaced by this machine's local host address. If that lookup
    	 * fails, it warns once and falls back to the raw address.
    	 */
    	public final String getHostAddress() {
			final String hostAddress;
			
			if (isLoopbackAddress()) {
	            try {
	                hostAddress = InetAddress.getLocalHost().getHostAddress(); 
	            }
	            catch (UnknownHostException uhe) {
	                InfrequentLogger.getOnceAndOnlyOnceLogger(logger, "InetAddress.getLocalHost() failure")
	                    .warning("Failed to get local host address. Using loopback address instead.");
	                return getAddress();
	            }            	
			} else {
				hostAddress = getAddress();
			}
			
			return hostAddress;
		}
    			
		/**
		 * An es-probe is never treated as local, so its time delta is applied and it registers for
		 * sync updates even on loopback.
		 */
		public boolean isProbeOnLocalhost() {
			return !eventSimProbe && isLoopbackAddress();
		}    	
    }
    
}
