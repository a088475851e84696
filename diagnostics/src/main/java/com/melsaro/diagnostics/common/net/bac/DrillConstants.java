/*
 * Parameter names and values for drill-down links, kept as shared string constants.
 * DrillParameterCollector reads the two arrays below in their listed order. Each name in
 * DRILL_PARAMETERS is looked up once. Each name in INDEXED_DRILL_PARAMETERS is looked up by index
 * (name0, name1, ...) until the first miss, unless its plain form was already found. The nested
 * Metric, To and From interfaces only group further string constants.
 */
package com.melsaro.diagnostics.common.net.bac;

/**
 * Interface fields are implicitly public, static and final, so implementing classes can use these
 * names unqualified.
 */
public interface DrillConstants {

	String GROUP_BY = "group_by";
	/**
	 * The URL collector stores names in a HashMap, so a query must spell diagNav with this exact
	 * case to be found there.
	 */
	String DIAGNAV = "diagNav";
    String APP_ID = "app_id";
    String RUN_ID = "run_id";
    /**
     * The collector stores a run_name value under run_id; because RUN_ID comes earlier in
     * DRILL_PARAMETERS, a source carrying both ends up with the run_name value.
     */
    String RUN_NAME = "run_name";
    String TIME_FRAME = "time_frame";
    String TRANSACTION_NAME = "transaction_name";
    String INTEGRATING_APP = "appMonFlavor";
    /**
     * Alias of INTEGRATING_APP: a flavor value is stored under appMonFlavor, and since flavor is
     * read later it overwrites an appMonFlavor value from the same source.
     */
    String INTEGRATING_APP_2 = "flavor";
    String DRILL_FROM = "drill_from";
    String DRILL_TO = "drill_to";
    String TIME_FROM = "time_from";
    String TIME_TO = "time_to";

	// parameters hit by integration points	
    String PROBE_GROUP_NAME = "probe_group_name";
	/**
	 * Probe group, probe and server names are in both arrays; indexed forms such as probe_name0
	 * are read only when the plain name is absent, and GuidTransformer also writes these indexed
	 * keys.
	 */
	String PROBE_NAME = "probe_name";
	String SERVER_NAME = "server_name";
	String TRANS_NAME = "trans_name";
	String PROFILE_NAME = "profile_name";
	String PAGE_URL = "page_url";
	String WS_NAMESPACE = "ws_namespace";
	String WS_NAME = "ws_name";
	String WS_ENDPOINT = "ws_endpoint";
	String WS_OPERATION = "ws_operation";
	String SERVER_IP = "server_ip";
	String CONSUMER_IP = "consumer_ip";
	String METRIC = "metric";
	String SELECT_ENTITY = "select_entity";

    // indexed parameters used by Drill Navigator
	String SR_URI = "sr_uri";
    /**
     * SR_URI, SR_TIME, SR_LATENCY and GUID appear only in the indexed array, so they are collected
     * solely with suffixes, as sr_uri0, sr_uri1 and so on.
     */
    String SR_TIME = "sr_time";
    String SR_LATENCY = "sr_latency";
    /**
     * GuidTransformer replaces each guidN entry that decodes with probe_group_nameN, probe_nameN,
     * server_nameN and sr_uriN; an entry that fails to decode is left in place.
     */
    String GUID = "guid";

	//Dynamic view parameters
	String VIEW = "view";
	String VIEW_GROUP = "view_group";

	String APP_SERVER_INSTANCE = "app_server_instance";

	// pass through parameters
	String BT_CMDBID = "bt_cmdbid";
	/**
	 * BT_CMDBID above is the only pass-through name also read in indexed form (bt_cmdbid0 and up);
	 * the others here are read once by their plain name.
	 */
	String CMDBID = "cmdbid";
	String CMDB_ID_J2EEAPPLICATION = "cmdb_id_j2eeapplication";
	String DISPLAY_LABEL = "display_label";
	// use hide_sidebar param to decide whether application is launched in single feature view
    String FEATURE_ONLY = "hide_sidebar";
    String URL_PREFIX = "urlprefix";
    
	// non-exhaustive list of known drill parameters
	String[] DRILL_PARAMETERS = {
			GROUP_BY,
			DIAGNAV,
			FEATURE_ONLY,
			URL_PREFIX,
	        APP_ID,
	        RUN_ID,
	        RUN_NAME,
	        TIME_FRAME,
	        TRANSACTION_NAME,
	        INTEGRATING_APP,
	        INTEGRATING_APP_2,
	        PROBE_GROUP_NAME,
	        PROBE_NAME,
	        SERVER_NAME,
	        TRANS_NAME,
	        PROFILE_NAME,
	        TIME_FROM,
	        TIME_TO,
	        DRILL_FROM,
	        DRILL_TO,
	        PAGE_URL,
	        WS_NAMESPACE,
	        WS_NAME,
	        WS_ENDPOINT,
	        WS_OPERATION,
	        SERVER_IP,
	        CONSUMER_IP,
	        METRIC,
	        SELECT_ENTITY,
	        VIEW,
	        VIEW_GROUP,
	        APP_SERVER_INSTANCE,
			BT_CMDBID,
			CMDBID,
			CMDB_ID_J2EEAPPLICATION,
			DISPLAY_LABEL
	};

	// indexed drill parameters
	String[] INDEXED_DRILL_PARAMETERS = {
			TRANS_NAME,
			PROFILE_NAME,
			PAGE_URL,
			PROBE_GROUP_NAME,
			PROBE_NAME,
			SERVER_NAME,
			SR_URI,
			SR_TIME,
			SR_LATENCY,
			GUID,
			BT_CMDBID
	};

	/**
	 * Fields of nested interfaces are implicitly public and static as well, so they are referred
	 * to as DrillConstants.Metric.LATENCY and similar.
	 */
	interface Metric {
        String LATENCY = "latency";
        String COUNT = "count";
        String THROUGHPUT =  "throughput";
        String AVAILABILITY = "availability";
    }
	
	/**
	 * None of these strings is in either array, so the collector never looks them up as parameter
	 * names.
	 */
	interface To {
        String SUMMARY = "summary";
        String APP_SUMMARY = "appsummary";
        String AM_SUMMARY = "am_summary_screen";
        String AD_SUMMARY = "ad_summary_screen";
        String PROBE = "probe";
        String DOTNET_PROBE = "dotnet_probe";
        String JAVA_PROBE = "java_probe";
        String TRANSACTIONS = "transactions";
        String BIZTXNS = "biztxns";
        String BIZTXNPATHS = "biztxnpaths";
        String TREND_VU = "trend_vu";
        String SERVER_REQUESTS = "server_requests";
        String LAYERS = "layers";
        String WEB_SERVICES = "inbound_ws";
        String WEB_SERVICES_LAYERS = "inbound_ws_layers";
        String PROBE_GROUPS = "probe_groups";
        String PROBE_ARCS = "probe_arcs";
        String HOSTS = "hosts";
        String SAP_R3_PROBES = "sap_r3_probes";
        String ORACLE_PROBES = "oracle_probes";
        String SQLSERVER_PROBES = "sqlserver_probes";
        String QUEUE_MANAGER_PROBES = "queue_manager_probes";
        String MQ_PROBES = "mq_probes";
        String EMS_PROBES = "ems_probes";
        String WM_PROBES = "wm_probes";
        String METHODS = "methods";
        String SQL = "sql";
        String SQLBYPROBE = "sqlbyprobe";
        String OUTBOUND_CALLS = "outbound_calls";
        String SERVICES = "services";
        String SERVICE_ARCS = "service_arcs";
        String APPLICATION_METRICS = "application_metrics";
        String PORTLETS = "portlets";
        String MQ_QUEUE_TYPE = "mq_queue";
        String MQ_CHANNEL_TYPE = "mq_channel";
        String EMS_QUEUE_TYPE = "ems_queue";
        String EMS_TOPIC_TYPE = "ems_topic";
        String WM_QUEUE_TYPE = "wm_queue";
		String COLLECTION_TYPE = "collection";
		String CODE_RESOURCE_TYPE = "code_resource";
		String COLLECTION_LEAK_TYPE = "collection_leaks";
		String AGGREGATED_REQUESTS = "aggregated_requests";
		String PG_METHODS = "pg_methods";
		String MONITORS = "monitors";
		String VMWARE_HOSTS = "vmware_hosts";
		String VMWARE_GUESTS = "vmware_guests";
        String CLIENTS = "clients";
        String CLIENTS_BY_URL = "clients_by_url";
        String CLIENTS_BY_LOCATION = "clients_by_location";
        String CLIENTS_BY_BROWSER = "clients_by_browser";
        String PYTHON_PROBES = "python_probes";
    }
	
	/**
	 * Like To, these constants are not among the parameter names the collector reads.
	 */
	interface From {
        String BAC_DASHBOARD = "dashboard";
        String BAC_TXN_BREAKDOWN = "transaction_bdwn";
        String RUM_PG_SUMMARY = "rum_page_summary";
        String RUM_PG_OVER_TIME = "rum_page_overtime";
        String RUM_GLOBAL_STATS = "rum_global_statistics";
        String BAC_KPI_OVER_TIME = "kpi_over_time";
        String SOA_HEALTH_REPORT = "soa_health_report";
        String SOA_METRIC_OVER_TIME = "soa_metric_over_time_report";
        String RUM_CLICKSTREAM_REPORT = "rum_clickstream_report";
    }

}
