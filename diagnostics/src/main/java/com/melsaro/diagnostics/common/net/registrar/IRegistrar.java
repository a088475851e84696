package com.melsaro.diagnostics.common.net.registrar;

import com.melsaro.diagnostics.common.net.registrar.health.IKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;

import java.util.Set;

import mercury.picocontainer.PicoContainer;

public interface IRegistrar
{
    String OID_SEPARATOR = "::"; // add special strings for the XML configuration file.
    String XML_SEPARATOR = "_";

    /**
     * URL used to retrieve the RegistrationData for this IRegistrar;
     */
    String REGISTRAR_PATH = "/registrar";

    String DEFAULT_LAN_ID = "Default";

    String REGISTER_PATH = "/register";
    String UNREGISTER_PATH = "/unregister";
    String KEEPALIVE_PATH = "/keepalive";
    String LIST_LOOKUP_PATH = "/list_lookup";
    String LOOKUP_PATH = "/lookup";
    String GET_XML_PATH = "/xml";

    String URL_PARAMETER_NAME = "url";
    String STATUS_PARAMETER_NAME = "Status";
    String XML_GENERIC_ATTRIBUTE = "generic_attribute";
    String XML_NAME = "name";
    String XML_VALUE = "value";

    String MEDIATOR_PING = "mediator_ping";
    String ACTIVE_PARAMETER_NAME = "active";
    String LIST_LENGTH_PARAMETER_NAME = "list_length";
    String ID_PARAMETER_NAME = "ID";
    String NAME_PARAMETER_NAME = "Name";
    String HOST_PARAMETER_NAME = "Host";
    String PORT_PARAMETER_NAME = "Port";
    String PROXY_HOST_PARAMETER_NAME = "ProxyHost";
    String PROXY_PORT_PARAMETER_NAME = "ProxyPort";
    String PROXY_PROTOCOL_PARAMETER_NAME = "ProxyProtocol";
    String PROXY_USERID_PARAMETER_NAME = "ProxyUserId";
    String PROXY_PASSWORD_PARAMETER_NAME = "ProxyPassword";
    String TYPE_PARAMETER_NAME = "Type";
    String PROBE_GROUP_PARAMETER_NAME = "Probe Group";
    String LANID_PARAMETER_NAME = "lanid";
    String ORIGINAL_LAN_ID_PARAMETER_NAME = "Original LAN ID";
    String SYSTEM_PARAMETER_NAME = "System";
    String LOG_PARAMETER_NAME = "Log file-";
    String INSTALL_DIR_PARAMETER_NAME = "Install dir";
    String COMPONENT_VERSION_PARAMETER_NAME = "Version";
    String IP_ADDRESS_PARAMETER_NAME = "IP Address";
    String PROXY_PARAMETER_NAME = "Proxy";
    String ID_STARTS_WITH_PARAMETER_NAME = "IdStartsWith";
    String CUSTOM_INFO_PRESENT = "CustomInfo";
    String CUSTOM_INFO_CLASS_NAME = "CustomInfoClassName";

    String CONTROL_PORT_PARAMETER_NAME = "URL";
    String JVM_PARAMETER_NAME = "VM";
    String POINTS_FILE_PARAMETER_NAME = "Instrumentation";
    String PROPERTY_FILE_PARAMETER_NAME = "Property file-";
    String PROPERTY_PARAMETER_NAME = "Property-";
    String PROBE_MODE_PARAMETER_NAME = "Mode";

    String PROBE_PROTOCOL_VERSION = "ProbeProtocolVersion";

    String APPLICATION_DIAGNOSTICS_MODE = "AD";
    String ENTERPRISE_MODE = "Enterprise";
    String AD_MODE = "AD";
    String AM_MODE = "AM";
    String PROFILER_MODE = "PRO";
    String DEEP_DIAGNOSTICS_MODE = "Deep Diagnostics";

    String OID_PARAMETER_NAME = "oid";
    String HEALTH_PARAMETER_NAME = "Health";
    String EVENTS_PER_SEC_PARAMETER_NAME = "Events per sec";
    String TOTAL_LOAD_PARAMETER_NAME = "Events since launch";
    String LOAD_PARAMETER_NAME = "Load";
    String RUN_PARAMETER_NAME = "Run";
    String ERROR_PARAMETER_NAME = "Error";
    String WARNING_PARAMETER_NAME = "Warning";

    String TIME_SKEW_PARAMETER_NAME = "Time skew";
    String TIME_SYNCH_PARAMETER_NAME = "Diagnostics Time Synch";

    String UPTIME_PARAMETER_NAME = "Up time";
    String LAST_UPDATE_PARAMETER_NAME = "Last update (commander time)";
    String TP_VIRTUAL_USERS = "BPM transactions";
    String TP_VIRTUAL_USERS_SINCE_LAUNCH = "BPM transactions since launch";
    String DROPPED_SAMPLES_PARAMETER_NAME = "Diagnostics samples dropped";
    String DROPPED_SAMPLES_SINCE_LAUNCH_PARAMETER_NAME = "Diagnostics samples dropped since launch";
    String SUCCESSFUL_SAMPLES_PARAMETER_NAME = "Diagnostics samples published online";
    String SUCCESSFUL_SAMPLES_SINCE_LAUNCH_PARAMETER_NAME =
        "Diagnostics samples published online since launch";
    String PUBLISHED_OFFLINE_SAMPLE_COUNT_PARAMETER_NAME = "Diagnostics samples published offline";
    String PUBLISHED_OFFLINE_SAMPLE_COUNT_SINCE_LAUNCH_PARAMETER_NAME =
        "Diagnostics samples published offline since launch";

    String SUPER_MEDIATOR_PARAMETER_NAME = "Supermediator";
    String SUPER_MEDIATOR_STATUS_PARAMETER_NAME = "supermediator connection status";

    String PROBE_PARAMETER_NAME = "Probe-";
    String ELT_COUNT_PARAMETER_NAME = "ELT count";
    String ELT_COUNT_SINCE_LAUNCH_PARAMETER_NAME = "ELT count since launch";
    String PROBE_EVENTS_PER_SEC_PARAMETER_NAME = "Probe events per sec";
    String PROBE_TOTAL_LOAD_PARAMETER_NAME = "Probe events since launch";
    String TP_REAL_USERS = "Real user transactions";
    String TP_REAL_TIME = "Real time transactions";
    String LR_ONLINE = "Load runner online transactions";
    String LR_ONLINE_SINCE_LAUNCH = "Load runner online since launch";
    String LR_OFFLINE = "Load runner offline transactions";
    String LR_OFFLINE_SINCE_LAUNCH = "Load runner offline since launch";
    String CUSTOMER_NAME = "Customer name";
    String WDE_TOTAL_SAMPLES_RELAYED = "WDE samples relayed since launch";
    String WDE_TOTAL_SAMPLES_FAILED = "WDE samples failed since launch";
    String WDE_TOTAL_BYTES_RELAYED = "WDE bytes relayed since launch";
    String WDE_LAST_SAMPLES_RELAYED = "WDE samples relayed";
    String WDE_LAST_SAMPLES_FAILED = "WDE samples failed";
    String WDE_LAST_BYTES_RELAYED = "WDE bytes relayed";

    String LR_VIRTUAL_USERS = "Load Runner transactions";
    String LR_VIRTUAL_USERS_SINCE_LAUNCH = "Load Runner transactions since launch";
    String MEDIATOR_PARAMETER_NAME = "Server-";
    String MEDIATOR_CONNECTION_STATUS_PARAMETER_NAME = "server connection status-";
    String LATENCY_TRIM_PARAMETER_NAME = "Trim latency";
    String DEPTH_TRIM_PARAMETER_NAME = "Trim depth";
    String INSTRUMENTATION_POINTS_PARAMETER_NAME = "Number of instrumentation locations";
    String THROTTLING_PARAMETER_NAME = "Throttling";
    String LWMD_ENABLED_PARAMETER_NAME = "Lightweight Memory Diagnostics";
    String MEDIATOR_UNAVAILABLE = "Server unreachable";
    String PROBE_UNAVAILABLE = "Probe unreachable";

    String METRIC_CATEGORY = "Metric";
    String CONFIGURATION_CATEGORY = "Configuration";
    String GENERAL_CATEGORY = "General";
    String STATUS_CATEGORY = "Status";
    String ERROR_CATEGORY = "Error";
    String WARNING_CATEGORY = "Warning";
    String CONNECTION_CATEGORY = "Connection";
    String LOG_CATEGORY = "Log";
    String MISC_CATEGORY = "Miscellaneous";

    int SELECTED = 0; // selected successfully
    int NOTFOUND = -1; // server/probe/list/lan_id not found
    int INUSE = -2; // server/probe found is in use
    int INACTIVE = -3; // server/probe is is inactive
    // (and method was told not to consider inactive servers)

    /**
     * Registers an object type with the IRegistrar class.
     * If another copy of the data is already registered in another LanID, fixes
     * the data first (i.e. changes the LanId and name for that data) and then
     * registers the data under the "active" LanId.
     */
    void register(IRegistrationInfo data) throws RegistrarException;

    /**
     * Set a brand new LAN ID for an already registered probe/mediator id.
     */
    void setLanID(String objectId, String registeredLanId, String lanId) throws RegistrarException;

    /**
     * Unregisters the given object under the passed LanId from the specified list.
     */
    void unregister(String objectId, String inputLan) throws RegistrarException;

    String keepAlive(IKeepAliveInfo keepAliveParms) throws RegistrarException;

    /**
     * Retrieves the registration data object under the passed objectID.
     * If no data is found, or some other error, return null
     *
     * @return - a RegistrarData object encapsulating this objects registration information, or null.
     */
    RegistrarData get(String oid, String lanId, PicoContainer pico);

    RegistrarData get(String id, PicoContainer pico);
    /**
     * Returns all the entries in the registry associated with the passed type
     */
    Set getList(String type, boolean showAll, boolean registrarMode);

    /**
     * Returns all the entries in the registry associated with the passed type
     * AND which are in the specified list of names.
     */
    Set getListByNames(String type, Set names, boolean showAll, boolean registrarMode);

    /**
     * Returns all the entries in the registry associated with the passed type
     * AND which are in the specified list of names.  Defaults the showAll
     * boolean to false.
     */
    Set getListByNames(String type, Set names);

    /**
     * Returns all the entries in the registry associated with the passed type
     * AND for the passed LAN IDs.
     */
    Set getList(
        String type,
        String lanIds,
        boolean showAll,
        boolean registrarMode,
        PicoContainer pico);

    /**
     * Returns all the entries in the registry associated with the passed type
     */
    Set getAll(String type);

    Set getAllOfTypeMatchId(String type, Filter filter);

    /**
     * Returns all the entries in the registry
     */
    Set getAll();
    /**
     * Sets a list of servers/probes in use or not in use for some purpose.
     */
    void setInUse(String oids, boolean inUse, String user, String taskId)
        throws RegistrarException;

    /**
     * Selects servers/probes for given purpose.
     */
    int selectForUse(String oids, String multipleXML, boolean showAll, boolean registrarMode);

    /**
     * Informs the Registrar that a run has finished
     */
    void runCompleted(String runId) throws RegistrarException;

    /**
     * Return a list of server ids that are currently in use.
     */
    Set getInUse(String type);

    Set getInUse(String type, String lanIds);

    boolean isInUse(String id, String lanId);

    /**
     * Get a list of the tasks this object is running as.
     */
    Set getRunsForObject(String id);

    /**
     * Registers a BAC core server, passing on the information
     * (host, port, LAN id, user) that a BAC core would need.
     */
    void registerBacCoreServer(String oid, int port, String lanId, String user)
        throws RegistrarException;

    /**
     * Add mediator/probe pair to the list of all mediator/probe usage.
     *
     * @param mediatorOid id of the mediator added to record
     * @param probeOid id of the correspondent probe added to record
     */
    void addMediatorProbeUsage(String mediatorOid, String probeOid);
    /**
     * Remove mediator from the usage list.
     *
     * @param mediatorOid id of the mediator to remove from the list
     */
    void removeMediatorProbeUsage(String mediatorOid);

    /**
     * Returns probes count for the given mediator.
     *
     * @param mediatorOid id of the mediator to check mediator usage by probe
     */
    int getMediatorProbeUsageCount(String mediatorOid);

    String getLocalLanId();

    Set getListByNameAndHost(String type, Set objectNames);

    void setNotInUse(String runId, Filter filter);

    String getSaasTenantId();

    DynamicPropertiesUtil getServerProperties();

    Set<String> getCustomers();

    void addListener(Listener listener);

    /**
     * Chooses registry entries.
     */
    interface Filter {
        /** accepts every entry */
        Filter DEFAULT = new Filter() {
            public boolean accept(RegistrarData data) {
                return data != null;
            }
        };

        boolean accept(RegistrarData data);
    }

    /**
     * Told when a registry entry changes.
     */
    interface Listener {
        void registrarDataChanged(RegistrarData data);
    }
}
