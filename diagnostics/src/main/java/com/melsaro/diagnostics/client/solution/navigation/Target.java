package com.melsaro.diagnostics.client.solution.navigation;

import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;

/**
 * A marker for a target of navigation.
 */
public class Target
{
    /**
     * The default icon resource key.
     */
    public static final String DEFAULT_ICON_KEY = "Screen_Default.png";

    /**
     * The name of truth.
     */
    private final String name;

    /**
     * The icon of truth.
     */
    private final transient Icon icon;

    /**
     * The display name of truth.
     */
    private final String displayName;

    /**
     * Whether this target is a default target.
     */
    private final boolean isDefault = false;

    /**
     * Creates an instance of Target.
     *
     * @param name
     *            The name of the target.
     */
    public Target(String name)
    {
        // Only the name is given, so the name doubles as the display name and the icon comes from
        // the bundled default resource, not from any server.
        this(name, DEFAULT_ICON_KEY, (URL) null);
    }

    /**
     * Creates an instance of Target with an explicit display name.
     *
     * @param name
     *            The name of the target.
     * @param displayName
     *            The target's display name.
     */
    public Target(String name, String displayName)
    {
        // The null URL means only a bundled resource can be loaded here; a blank displayName is
        // replaced by the name when read through getDisplayName.
        this(name, DEFAULT_ICON_KEY, null, displayName);
    }

    /**
     * Creates an instance of Target.
     *
     * @param name
     *            The name of the target.
     * @param icon
     *            The icon for the target.
     */
    private Target(String name, Icon icon)
    {
        // Passes the icon through unchanged, so a null icon stays null and the default-icon
        // fallback in loadIcon is never applied on this path.
        this(name, icon, null);
    }

    /**
     * Creates an instance of Target.
     *
     * @param name
     *            The name of the target.
     * @param iconName
     *            The icon for the target.
     * @param serverURL
     *            The server URL from which to resolve the resource.
     */
    public Target(String name, String iconName, URL serverURL)
    {
        // The display name is set to the full name, which is what getDisplayName returns.
        this(name, iconName, serverURL, name);
    }

    /**
     * Creates an instance of Target.
     *
     * @param screenName
     *            The name of the screen.
     * @param screenGroup
     *            The functional group, e.g. "BEA Target", for which the screen
     *            is part
     * @param iconName
     *            The icon for the target.
     * @param serverURL
     *            The server URL from which to resolve the resource.
     */
    public Target(String screenName, String screenGroup, String iconName, URL serverURL)
    {
        // The identity becomes "group - screen" while the display name is just the screen. For
        // example, group "BEA Target" and screen "Threads" give name "BEA Target - Threads" and
        // display name "Threads". Two screens with the same name in different groups are therefore
        // different targets.
        this((new StringBuffer()).append(screenGroup).append(" - ").append(screenName).toString(), iconName, serverURL, screenName);
    }

    /**
     * Creates an instance of Target.
     *
     * @param name
     *            The name of the target.
     * @param iconName
     *            The icon for the target.
     * @param serverURL
     *            The server URL from which to resolve the resource.
     * @param displayName
     *            The target's display name.
     */
    public Target(String name, String iconName, URL serverURL, String displayName)
    {
        // Only the name takes part in equals and hashCode, so a null name makes both throw a
        // NullPointerException.
        this.name = name;
        // Always returns an icon from some source: the server, the bundled resources, or the
        // default key as a last resort.
        this.icon = loadIcon(iconName, serverURL);
        this.displayName = displayName;
    }

    /**
     * Creates an instance of Target.
     *
     * @param screenName
     *            The name of the screen.
     * @param screenGroup
     *            The functional group, e.g. "BEA Target", for which the screen
     *            is part
     * @param icon
     *            The icon for the target.
     */
    public Target(String screenName, String screenGroup, Icon icon)
    {

        // Builds the same "group - screen" name as the URL-based constructor, but the icon is
        // taken as given and is not loaded or defaulted.
        this((new StringBuffer()).append(screenGroup).append(" - ").append(screenName).toString(), icon, screenName);
    }

    /**
     * Copies the three fields but not isDefault, which is a constant false. The copy equals the
     * original because equality uses only the name.
     */
    public Target(Target otherTarget)
    {
        // The icon reference is shared with otherTarget, not reloaded.
        this(otherTarget.name, otherTarget.icon, otherTarget.displayName);
    }

    /**
     * Creates an instance of Target.
     *
     * @param name
     *            the name of the target
     * @param icon
     *            the icon for the target
     * @param displayName
     *            the target's display name
     */
    public Target(String name, Icon icon, String displayName)
    {
        // No default is applied here: a null icon stays null, and getIcon returns it as is.
        this.name = name;
        this.icon = icon;
        this.displayName = displayName;
    }

    /**
     * Membership is decided by name through equals, so any Target built with the same name also
     * counts.
     */
    public boolean isServerRequest()
    {
        // The "server_requests_screen" and "web_services_screen" targets have different names, so
        // they do not match here.
        return equals(SERVER_REQUESTS) || equals(SERVER_REQUESTS_BREAKDOWN) || equals(WEB_SERVICES) || equals(SAP_R3_SERVER_REQUESTS);
    }
    
    /**
     * This is a HashSet lookup, so it relies on the name-based hashCode. Targets in the set are
     * only those added in the static block.
     */
    public boolean isProbe()
    {
        // This is called after class initialisation, so PROBE_TARGETS is already filled.
        return PROBE_TARGETS.contains(this);    
    }
    
    public boolean isLayers()
    {
        // CICS_LOAD is named "cics_layers_load", not "cics_load_screen", so CICS_LOAD_SCREEN does
        // not match this test.
        return equals(LAYERS) || equals(LAYERS_LOAD) || equals(ORACLE_WAIT) || equals(ORACLE_WAIT_GLOBAL) || equals(CICS_LOAD);
    }
    
    public boolean isPortletBreakdown()
    {
        // Only "portlets_breakdown" matches; PORTLETS_BREAKDOWN_SCREEN has a different name and is
        // excluded.
        return equals(PORTLETS_BREAKDOWN);
    }
    
    public boolean isPortlet()
    {
        // Every breakdown counts as a portlet, but not every portlet counts as a breakdown.
        return equals(PORTLETS) || equals(PORTLETS_BREAKDOWN);
    }
    
    public boolean isLifeCycleMethods()
    {
        // The screen variants of these targets are named differently and so do not match.
        return equals(LIFE_CYCLE_METHODS) || equals(LIFE_CYCLE_METHODS_LOAD);
    }
    
    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        // Falls back to name when displayName is null, empty, or only whitespace. For example, "
        // " makes this return name.
        return (null == displayName || 0 == displayName.trim().length()) ? name : displayName;
    }
    
    public Icon getIcon()
    {
        return icon;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        // This check is also false for null.
        if (!(obj instanceof Target))
        {
            return false;
        }

        Target other = (Target)obj;
        // Only name is compared. Icon and display name are ignored, so targets with the same name
        // and different icons are equal.
        if (name.equals(other.name))
        {
            return true;
        }

        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Matches equals by hashing only the name, which keeps HashSet lookups in isProbe
        // consistent.
        return name.hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Returns the identity name, not the display name.
        return name;
    }

    /**
     * Loads the icon for this target, falling back to the default icon.
     *
     * @param iconName
     *            the resource name, or a server path starting with a slash
     * @param serverURL
     *            the server URL from which to resolve server paths
     * @return the loaded icon
     */
    private Icon loadIcon(String iconName, URL serverURL)
    {
        // Stays null if iconName is null, if a "/" path has no server URL, if the URL is
        // malformed, or if loading fails; each case ends in the default below.
        Icon loadedIcon = null;
        if (iconName != null)
        {
            // If the name starts with slash, we need to get the icon from the
            // server. Else, we'll get it from our resources.
            if (iconName.startsWith("/"))
            {
                // If no serverURL was specified, this is a default (or non-breakdown target) and you aren't going to
                // find this on the server.
                if (serverURL != null)
                {
                    try
                    {
                        URL customIconURL = new URL(serverURL, iconName.substring(1));
                        // A null result falls through to the default-icon fallback.
                        loadedIcon = Icons.loadFromURL(customIconURL);
                    }
                    catch (MalformedURLException e)
                    {
                        // A malformed URL is logged and swallowed rather than thrown, so
                        // construction goes on with the default icon.
                        Loggers.USER_INTERFACE.warning((new StringBuffer()).append("Unable construct custom icon URL for target ").append(name).append(
                                "; serverURL=").append(serverURL).append("; resource=").append(iconName).toString(), e);
                    }
                }
            }
            else
            {
                // Names without a leading slash are looked up in the bundled resources.
                loadedIcon = Icons.loadFromResource(iconName);
            }
        }

        // The loaded icon is null if the name was passed in as null, the
        // server didn't respond, or loading theicon failed
        if (loadedIcon == null)
        {
            // Only a named icon that failed to load is logged; a null iconName silently gets the
            // default.
            if (iconName != null)
            {
                Loggers.USER_INTERFACE.warning((new StringBuffer()).append("Unable to load icon for target ").append(name).append(" from resource ")
                        .append(iconName).append("; using default icon ").append(DEFAULT_ICON_KEY).toString());
            }
            // If even this load fails, the icon stays whatever Icons returns, with no further
            // fallback.
            loadedIcon = Icons.loadFromResource(DEFAULT_ICON_KEY);
        }
        return loadedIcon;
    }

    /**
     * The roots target.
     */
    public static final Target ROOTS = new Target("roots");

    /**
     * The methods target.
     */
    public static final Target METHODS = new Target("methods");

    /**
     * The metrics target.
     */
    public static final Target METRICS = new Target("metrics");

    /**
     * The slices target.
     */
    public static final Target SLICES = new Target("slices");

    /**
     * The heapdump target.
     */
    public static final Target HEAPDUMP = new Target("heapdump");

    /**
     * The threads target.
     */
    public static final Target THREAD_TOOL = new Target("threads");

    /**
     * The exceptions target.
     */
    public static final Target EXCEPTIONS = new Target("exceptions");

    /**
     * The sql target.
     */
    public static final Target SQL = new Target("sql");

    /**
     * The summary target.
     */
    public static final Target SUMMARY = new Target("summary");

    /**
     * The hotspots target.
     */
    public static final Target HOTSPOTS = new Target("hotspots");

    /**
     * The collections target.
     */
    public static final Target COLLECTIONS = new Target("collections");

    /**
     * The monitors target.
     */
    public static final Target MONITORS = new Target("monitors");

    /**
     * The trends target.
     */
    public static final Target TRENDS = new Target("trends");

    /**
     * The aggregate profile target.
     */
    public static final Target AGGREGATE_PROFILE = new Target("profile.aggregate");

    /**
     * The instance profile target.
     */
    public static final Target INSTANCE_PROFILE = new Target("profile.instance");

    /**
     * The memory target.
     */
    public static final Target MEMORY = new Target("memory");

    /**
     * The web services target.
     */
    public static final Target WEBSERVICES = new Target("webservices");

    /**
     * The AD Summary Screen target.
     */
    public static final Target AD_SUMMARY_SCREEN = new Target("ad_summary_screen");

    /**
     * The AD Summary with Portlets Screen target.
     */
    public static final Target AD_SUMMARY_WITH_PORTLETS_SCREEN = new Target("ad_summary_with_portlets_screen");

    /**
     * The AM Summary Screen target.
     */
    public static final Target AM_SUMMARY_SCREEN = new Target("am_summary_screen");

    /**
     * The AM Summary with Portlets Screen target.
     */
    public static final Target AM_SUMMARY_WITH_PORTLETS_SCREEN = new Target("am_summary_with_portlets_screen");

    /**
     * The Heat Chart Screen target.
     */
    public static final Target HEAT_CHART_SCREEN = new Target("heat_chart_screen");

    /**
     * The Hosts Screen target.
     */
    public static final Target HOSTS_SCREEN = new Target("hosts_screen", Icons.HOSTS);

    /**
     * The Layers Screen target.
     */
    public static final Target LAYERS_SCREEN = new Target("layers_screen", Icons.LOAD);

    /**
     * The Load Screen target.
     */
    public static final Target LOAD_SCREEN = new Target("load_screen", Icons.LAYERS);

    /**
     * The Portlets Screen target.
     */
    public static final Target PORTLETS_SCREEN = new Target("portlets_screen", Icons.PORTLETS);

    /**
     * The Portlets Breakdown Screen target.
     */
    public static final Target PORTLETS_BREAKDOWN_SCREEN = new Target("portlets_breakdown_screen", Icons.PORTLETS);

    /**
     * The Versions Screen target.
     */
    public static final Target VERSIONS_SCREEN = new Target("versions_screen", Icons.SERVER_REQUESTS);

    /**
     * The Life Cycle Methods Screen target.
     */
    public static final Target LIFE_CYCLE_METHODS_SCREEN = new Target("life_cycle_methods_screen", Icons.SERVER_REQUESTS);
 
    /**
     * The Life Cycle Methods Load Screen target.
     */
    public static final Target LIFE_CYCLE_METHODS_LOAD_SCREEN = new Target("life_cycle_methods_load_screen", Icons.SERVER_REQUESTS);
   
    /**
     * The Server Requests Screen target.
     */
    public static final Target SERVER_REQUESTS_SCREEN = new Target("server_requests_screen", Icons.SERVER_REQUESTS);

    /**
     * The Server Requests Breakdown Screen target.
     */
    public static final Target SERVER_REQUESTS_BREAKDOWN_SCREEN = new Target("server_requests_breakdown_screen", Icons.SERVER_REQUESTS);

    /**
     * The Transactions Screen target.
     */
    public static final Target TRANSACTIONS_SCREEN = new Target("transactions_screen", Icons.TRANSACTIONS);

    /**
     * The Probe Groups screen target.
     */
    public static final Target PROBE_GROUPS_SCREEN = new Target("probe_groups_screen", Icons.PROBE);

    /**
     * The Probe Group Summary screen target.
     */
    public static final Target PROBE_GROUP_SUMMARY_SCREEN = new Target("probe_group_summary_screen", Icons.PROBE);

    /**
     * The Probe group Summary with Portlets Screen target.
     */
    public static final Target PROBE_GROUP_SUMMARY_WITH_PORTLETS_SCREEN = new Target("probe_group_summary_with_portlets_screen", Icons.PROBE);  
    
    /**
     * The Probe Summary screen target.
     */
    public static final Target PROBE_SUMMARY_SCREEN = new Target("probe_summary_screen", Icons.PROBE);

    /**
     * The Virtual Machines screen target.
     */
    public static final Target VIRTUAL_MACHINES_SCREEN = new Target("virtual_machines_screen", Icons.PROBE);

    /**
     * The VM probe summary target.
     */
    public static final Target VIRTUAL_MACHINE_SUMMARY = new Target("probe_summary_screen", Icons.PROBE);

    /**
     * Profile screen target.
     */
    public static final Target PROFILE_SCREEN = new Target("profile_screen");

    /**
     * The Standalone Summary Screen target.
     */
    public static final Target STANDALONE_SUMMARY = new Target("stand_alone_summary_screen");

    /**
     * The Standalone Summary with Portlets Screen target.
     */
    public static final Target STANDALONE_SUMMARY_WITH_PORTLETS_SCREEN = new Target("stand_alone_summary_with_portlets_screen");

    /**
     * The Web Services Screen target.
     */
    public static final Target WEB_SERVICES_SCREEN = new Target("web_services_screen");

    /**
     * The Outbound Web Services Screen target.
     */
    public static final Target OUTBOUND_WEB_SERVICES_SCREEN = new Target("outbound_web_services_screen", Icons.SERVER_REQUESTS);

    /**
     * The Outbound Calls Screen target.
     */
    public static final Target OUTBOUND_CALLS_SCREEN = new Target("outbound_calls_screen", Icons.SERVER_REQUESTS);

    /**
     * The SAP R/3 Probes Screen target.
     */
    public static final Target SAP_R3_PROBES_SCREEN = new Target("sap_r3_probes_screen");

    /**
     * The SAP R/3 Server Requests target.
     */
    public static final Target SAP_R3_SERVER_REQUESTS_SCREEN = new Target("sap_r3_server_requests_screen");

    /**
     * The SAP R/3 Summary Screen target.
     */
    public static final Target SAP_R3_SUMMARY_SCREEN = new Target("sap_r3_summary_screen");

    /**
     * The SAP R/3 Probe Summary Screen target.
     */
    public static final Target SAP_R3_PROBE_SUMMARY_SCREEN = new Target("sap_r3_probe_summary_screen", Icons.PROBE);

    /**
     * The SAP Netweaver Active Threads Screen target.
     */
    public static final Target SAP_NETWEAVER_ACTIVE_THREADS_SCREEN = new Target("sap_active_threads_screen");

    /**
     * The SAP Netweaver Requests target.
     */
    public static final Target SAP_NETWEAVER_REQUESTS_SCREEN = new Target("sap_requests_screen");

    /**
     * The SAP Netweaver Summary Screen target.
     */
    public static final Target SAP_NETWEAVER_SUMMARY_SCREEN = new Target("sap_summary_screen");

    /**
     * The Oracle Probes Screen target.
     */
    public static final Target ORACLE_PROBES_SCREEN = new Target("oracle_probes_screen");

    /**
     * The Oracle Probes Summary Screen target.
     */
    public static final Target ORACLE_SUMMARY_SCREEN = new Target("oracle_summary_screen");

    /**
     * The Oracle Probe Summary Screen Target.
     */
    public static final Target ORACLE_PROBE_SUMMARY_SCREEN = new Target("oracle_probe_summary_screen", Icons.PROBE);

    /**
     * The Oracle Heat Chart Screen target.
     */
    public static final Target ORACLE_HEAT_CHART_SCREEN = new Target("oracle_heat_chart_screen");

    /**
     * The Oracle Wait Screen target.
     */
    public static final Target ORACLE_WAIT_SCREEN = new Target("oracle_wait_screen", Icons.LOAD);

    /**
     * The Oracle Global Wait Screen target.
     */
    public static final Target ORACLE_WAIT_GLOBAL_SCREEN = new Target("oracle_wait_global_screen", Icons.LOAD);

    /**
     * The BEA Summary Screen target.
     */
    public static final Target BEA_SUMMARY = new Target("bea_summary_screen");

    /**
     * The BEA WebLogic Server EJB Pool Resource Contention target.
     */
    public static final Target BEA_EJB_POOL_SCREEN = new Target("wls_ejb_pool_resource_contention_screen");

    /**
     * The BEA WebLogic Server JDBC Resources Screen target.
     */
    public static final Target BEA_JDBC_RESOURCES_SCREEN = new Target("wls_jdbc_resource_contention_screen");

    /**
     * The BEA WebLogic Server JDBC Throughput target.
     */
    public static final Target BEA_JDBC_THROUGHPUT_SCREEN = new Target("wls_jdbc_throughput_screen");

    /**
     * The BEA WebLogic Server Threads Target.
     */
    public static final Target BEA_THREADS_SCREEN = new Target("wls_threads_screen");

    /**
     * The IBM WebSphere Summary Target.
     */
    public static final Target IBM_SUMMARY = new Target("ibm_summary_screen");

    /**
     * The IBM WebSphere JDBC Resources Target.
     */
    public static final Target IBM_JDBC_RESOURCES_SCREEN = new Target("was_jdbc_resource_contention_screen");

    /**
     * The IBM WebSphere JDBC Throughput Target.
     */
    public static final Target IBM_JDBC_THROUGHPUT_SCREEN = new Target("was_jdbc_throughput_screen");

    /**
     * The IBM WebSphere Sessions target.
     */
    public static final Target IBM_SESSIONS_SCREEN = new Target("was_session_management_screen");

    /**
     * The IBM WebSphere Threads target.
     */
    public static final Target IBM_THREADS_SCREEN = new Target("was_threads_screen");

    /**
     * The IBM MQ Connections target
     */
    public static final Target IBM_MQ_CONNECTIONS = new Target("was_mq_jms_conn_stats");

    /**
     * The IBM MQ Queues target
     */
    public static final Target IBM_MQ_QUEUES = new Target("was_mq_jms_queue_stats");

    /**
     * The IBM MQ MDB target
     */
    public static final Target IBM_MQ_MDB = new Target("was_mq_mdb_stats");

    /**
     * The CICS Summary Target.
     */
    public static final Target CICS_SUMMARY = new Target("cics_summary_screen");

    /**
     * The CICS Load Target.
     */
    public static final Target CICS_LOAD_SCREEN = new Target("cics_load_screen");

    /**
     * The CICS J2C Wait Time target.
     */
    public static final Target CICS_J2C_WAIT_TIME_SCREEN = new Target("cics_j2c_wait_time_screen");

    /**
     * The CICS J2C Usage Time target.
     */
    public static final Target CICS_J2C_USAGE_TIME_SCREEN = new Target("cics_j2c_usage_time_screen");

    /**
     * The CICS J2C Connections and Faults target.
     */
    public static final Target CICS_J2C_CONNECTIONS_AND_FAULTS_SCREEN = new Target("cics_j2c_connections_and_faults_screen");

    /**
     * The CICS J2C Connection Pool target.
     */
    public static final Target CICS_J2C_CONNECTION_POOL_SCREEN = new Target("cics_j2c_connection_pool_screen");

    /**
     * The Alert Events screen target.
     */
    public static final Target ALERT_EVENTS_SCREEN = new Target("alert_events_screen");

    /**
     * The Metadata Management screen target.
     */
    public static final Target METADATA_MANAGEMENT_SCREEN = new Target("metadata_management_screen");

    /**
     * The default request entry point target.
     */
    public static final Target AM_ENTRY = new Target("am_entry_point");

    /**
     * The default transaction entry point target.
     */
    public static final Target AD_ENTRY = new Target("ad_entry_point");

    /**
     * The default standalone entry point target.
     */
    public static final Target STANDALONE_ENTRY = new Target("stand_alone_entry_point");

    /**
     * Heat chart target.
     */
    public static final Target HEAT_CHART = new Target("heat_chart");

    /**
     * Virtual Machines target.
     */
    public static final Target VIRTUAL_MACHINES = new Target("virtual_machines");

    /**
     * Transactions target.
     */
    public static final Target TRANSACTIONS = new Target("transactions");

    /**
     * Hosts target.
     */
    public static final Target HOSTS = new Target("hosts");

    /**
     * Layers Load target.
     */
    public static final Target LAYERS_LOAD = new Target("layers_load");

    /**
     * Layers target.
     */
    public static final Target LAYERS = new Target("layers");

    /**
     * Web Services target.
     */
    public static final Target WEB_SERVICES = new Target("web_services");

    /**
     * Outbound Calls target.
     */
    public static final Target OUTBOUND_CALLS = new Target("outbound_calls");

    /**
     * Outbound Web Services target.
     */
    public static final Target OUTBOUND_WEB_SERVICES = new Target("outbound_web_services");

    /**
     * Oracle Heat Chart target.
     */
    public static final Target ORACLE_HEAT_CHART = new Target("oracle_heat_chart");

    /**
     * Oracle Wait Load target.
     */
    public static final Target ORACLE_WAIT = new Target("oracle_wait");

    /**
     * Oracle Global Wait Load target.
     */
    public static final Target ORACLE_WAIT_GLOBAL = new Target("oracle_wait_global");

    /**
     * Versions target.
     */
    public static final Target VERSIONS = new Target("versions");

    /**
     * Server Requests target.
     */
    public static final Target SERVER_REQUESTS = new Target("server_requests", Icons.SERVER_REQUESTS);

    /**
     * Server Requests Breakdown target.
     */
    public static final Target SERVER_REQUESTS_BREAKDOWN = new Target("server_requests_breakdown", Icons.SERVER_REQUESTS);

    /**
     * SQL target.
     */
    public static final Target SQL_SCREEN = new Target("sql", Icons.SQL);

    /**
     * SAP R/3 Probes target.
     */
    private static final Target SAP_R3_PROBES = new Target("sap_r3_probes");

    /**
     * SAP R/3 Server Requests target.
     */
    private static final Target SAP_R3_SERVER_REQUESTS = new Target("sap_r3_server_requests");

    /**
     * SAP Netweaver Active Threads target.
     */
    private static final Target SAP_NETWEAVER_ACTIVE_THREADS = new Target("sap_active_threads");

    /**
     * SAP Netweaver Requests target.
     */
    private static final Target SAP_NETWEAVER_REQUESTS = new Target("sap_requests");

    /**
     * Oracle Probes target.
     */
    private static final Target ORACLE_PROBES = new Target("oracle_probes");

    /**
     * The BEA WebLogic Server EJB Pool Resource Contention target.
     */
    private static final Target BEA_EJB_POOL = new Target("wls_ejb_pool_resource_contention");

    /**
     * The BEA WebLogic Server JDBC Resources target.
     */
    private static final Target BEA_JDBC_RESOURCES = new Target("wls_jdbc_resource_contention");

    /**
     * The BEA WebLogic Server JDBC Throughput target.
     */
    private static final Target BEA_JDBC_THROUGHPUT = new Target("wls_jdbc_throughput");

    /**
     * The BEA WebLogic Server Threads target.
     */
    private static final Target BEA_THREADS = new Target("wls_threads");

    /**
     * The IBM WebSphere JDBC Resources target.
     */
    private static final Target IBM_JDBC_RESOURCES = new Target("was_jdbc_resource_contention");

    /**
     * The IBM WebSphere JDBC Throughput target.
     */
    private static final Target IBM_JDBC_THROUGHPUT = new Target("was_jdbc_throughput");

    /**
     * The IBM WebSphere Sessions target.
     */
    private static final Target IBM_SESSIONS = new Target("was_session_management");

    /**
     * The IBM WebSphere Threads target.
     */
    private static final Target IBM_THREADS = new Target("was_threads");

    /**
     * The CICS Load target.
     */
    private static final Target CICS_LOAD = new Target("cics_layers_load");

    /**
     * The CICS J2C Wait Time target.
     */
    private static final Target CICS_J2C_WAIT_TIME = new Target("cics_j2c_wait_time");

    /**
     * The CICS J2C Usage Time target.
     */
    private static final Target CICS_J2C_USAGE_TIME = new Target("cics_j2c_usage_time");

    /**
     * The CICS J2C Connections and Faults target.
     */
    private static final Target CICS_J2C_CONNECTIONS_AND_FAULTS = new Target("cics_j2c_connections_and_faults");

    /**
     * The CICS J2C Connection Pool target.
     */
    private static final Target CICS_J2C_CONNECTION_POOL = new Target("cics_j2c_connection_pool");

    /**
     * The portlets target.
     */
    public static final Target PORTLETS = new Target("portlets");

    /**
     * The portlets breakdown target.
     */
    private static final Target PORTLETS_BREAKDOWN = new Target("portlets_breakdown");
    
   
   /**
    * The life cycle methods target.
    */
   private static final Target LIFE_CYCLE_METHODS = new Target("life_cycle_methods");
   
   /**
    * The life cycle methods load target.
    */
  public static final Target LIFE_CYCLE_METHODS_LOAD = new Target("life_cycle_methods_load");  
   
   
    /**
     * A set of probe targets for determining subtypes of probe entry points
     */
    private static final Set<Target> PROBE_TARGETS = new HashSet<Target>();
    
    /**
     * This block runs after every constant above it is set, so none of the entries it adds are
     * null. New probe targets must be declared before this block and added here for isProbe to
     * report them.
     */
    static
    {
        // This entry is the "virtual_machines" target, not VIRTUAL_MACHINES_SCREEN.
        PROBE_TARGETS.add(VIRTUAL_MACHINES);
        PROBE_TARGETS.add(SAP_R3_PROBES);
        PROBE_TARGETS.add(SAP_NETWEAVER_ACTIVE_THREADS);
        PROBE_TARGETS.add(SAP_NETWEAVER_REQUESTS);
        PROBE_TARGETS.add(ORACLE_PROBES);
        PROBE_TARGETS.add(BEA_EJB_POOL);
        PROBE_TARGETS.add(BEA_JDBC_RESOURCES);
        PROBE_TARGETS.add(BEA_JDBC_THROUGHPUT);
        PROBE_TARGETS.add(BEA_THREADS);
        PROBE_TARGETS.add(IBM_JDBC_RESOURCES);
        PROBE_TARGETS.add(IBM_JDBC_THROUGHPUT);
        PROBE_TARGETS.add(IBM_SESSIONS);
        PROBE_TARGETS.add(IBM_THREADS);
        PROBE_TARGETS.add(CICS_J2C_CONNECTION_POOL);
        PROBE_TARGETS.add(CICS_J2C_CONNECTIONS_AND_FAULTS);
        PROBE_TARGETS.add(CICS_J2C_USAGE_TIME);
        PROBE_TARGETS.add(CICS_J2C_WAIT_TIME);
    }
}
