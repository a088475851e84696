package com.melsaro.diagnostics.common.logging;

/**
 * Logger used in ELT.
 * Note: the logger names *should* match the name of the component that they are used for.
 */
public class Loggers {
    /** Logger in Analysis Engine*/
    public static final Logger ANALYSIS;
    /** Logger for Metrics things */
    public static final Logger METRIC;
    /** Log in Online Cache */
    public static final Logger ONLINECACHE;
    /** Log for anything touching topaz. */
    public static final Logger TOPAZ;
    /** Logger for incoming data */
    public static final Logger DATAIN;
    /** Logger for outgoing data */
    public static final Logger DATAOUT;
    /** AC.Control.* logger used by AC Control */
    public static final Logger ACCONTROL;
    /** Logger used in query */
    public static final Logger QUERY;
    /** Logger used in custom views */
    public static final Logger CUSTOM_VIEWS;
    /** Logger used in Probe Health */
    public static final Logger PROBE_HEALTH;
    /** Logger used for the Metadata system in ELT */
    public static final Logger METADATA;
    /** Logger used for the Alerting system in ELT */
    public static final Logger ALERTING;
    /** Logger used for the TaskEngine system in ELT */
    public static final Logger TASKENGINE;
    /** Logger used for the UserInterface system in ELT */
    public static final Logger USER_INTERFACE;
    /** Logger used for any Configure things */
    public static final Logger CONFIGURE;
    /** Logger used for the EventListener system in ELT */
    public static final Logger EVENTLISTENER;
    /** Logger used for the external_storage system in ELT */
    public static final Logger EXTERNALSTORAGE;    
    /** logger used for the time synchronization system in ELT */
    public static final Logger TIME_SYNC;
    /** Logger used for the Probe Registrar */
    public static final Logger REGISTRAR;
    /** Web server logger */
    public static final Logger WEBSERVER;
    /** Remote HTTP logger*/
    public static final Logger RHTTP;
    /** DHTTP logger */
    public static final Logger DHTTP;
    /** Correlation Logger*/
    public static final Logger CORRELATION;
    /** Facade Logger*/
    public static final Logger FACADE;
    /** Diagnostics Server logger*/
    public static final Logger DIAGNOSTICS_SERVER;
    /** Logger for Distributor*/
    public static final Logger DISTRIBUTOR;
    /** Logger for common things between Applications*/
    public static final Logger COMMON;
    /** Mediator Logger*/
    public static final Logger MEDIATOR;
    /** Archive Logger*/
    public static final Logger ARCHIVE;
    /** Super Mediator Logger*/
    public static final Logger SUPER_MEDIATOR;
    /** Thresholding Logger*/
    public static final Logger THRESHOLDING;
    /** Collector Loggers*/
    public static final Logger R3_COLLECTOR;
    /**
     * Collector loggers; each has its own category name, set below.
     */
    public static final Logger ORACLE_COLLECTOR;
    public static final Logger SQLSERVER_COLLECTOR;    
    public static final Logger MQ_COLLECTOR;
    public static final Logger TIBCO_EMS_COLLECTOR;
    public static final Logger WEBMETHODS_BROKER_COLLECTOR;
    public static final Logger VMWARE_COLLECTOR;

    /**
     ELT namespace for the most important security logging, including logins, logouts,
     import/export, scope and user changes.
     */
    public static final Logger SECURITY;

    /**
     * Logger used for the Extract Load and Transform thread managers
     */
    public static final Logger ELT_WDE;

    /**
     * Logger used for performing sanity checks.
     */
    public static final Logger EXPENSIVE_SANITY_CHECKS;

    /**
     * Logger used for logging license details.
     */
     public static final Logger LICENSE;

    /**
     * used for user administration stuff such as creating users.
     */
    public static final Logger USER_ADMINISTRATION;

    /**
     * Logs contents of incoming samples from BAC probes. Information is logged
     * in semi-readable form along with a hex dump of the sample.
     */
    public static final Logger BAC_SAMPLES;

    /**
     * Logs contents of incoming samples from BAC probes. Information is logged
     * in semi-readable form along with a hex dump of the sample.
     */
    public static final Logger ABSTRACT_SAMPLES;

    /**
     * used for initial import from UCMDB of the CMDB and relationsships.
     */
    public static final Logger BAC_CMDB;

    /**
     * used for stack trace symbol making
     */

    public static final Logger SYMBOLS;

    /**
     * used for logging referential integrity daemons deletion operations
     */

    public static final Logger ENTITY_PURGING;

    /**
     * used for logging status changes for BBDs and perspectives by daemons
     */
    public static final Logger STATUS_CHANGES;

    /**
     * used for logging import-related activites.
     */
    public static final Logger IMPORT;

    /**
     * used for logging export-related activites.
     */
    public static final Logger EXPORT;

    /**
     * Category "discovery".
     */
    public static final Logger DISCOVERY;

    /**
     * used for logging dbfoundation-related activites.
     */
    public static final Logger DBFOUNDATION;

    /**
     * used for logging serialization and de-serialization
     */
    public static final Logger SERIALIZATION;

    /**
     * used for logging samples from disk buffer and memory buffer
     */
    public static final Logger DATA_BUFFER;

      /**
       * used for logging headers sent in and out from client and elt
       */
      public static final Logger HTTP_HEADERS;

    /**
     * Loggers for smaller subsystems; the category names are set below.
     */
    public static final Logger MAC_FINDER;
    public static final Logger REMOTE_FILE_DOWNLOADER;
    public static final Logger XML_DATA_PARSING;
    public static final Logger XML_DATA;
    public static final Logger OFFLINE;
    public static final Logger BIZTXN;

    /**
     * Category names "probe_aggregator" and "bachi".
     */
    public static final Logger PROBE_AGGREGATOR;
    public static final Logger BACHI;

    static {
        // If this class loads before installLogFactory, it only prints a warning; every field then
        // stays bound to the default factory for the life of the class.
        if (!LoggerManager.isPrimed()) {
            Exception e = new IllegalStateException("Loggers class initialized too early");
            e.printStackTrace();
        }
    	// Each field is fetched once here, so installing a factory later does not change these
    	// loggers.
    	ANALYSIS = LoggerManager.getLogger("analysis_engine");
        METRIC = LoggerManager.getLogger("metrics");
        ONLINECACHE = LoggerManager.getLogger("online_cache");
        TOPAZ = LoggerManager.getLogger("topaz_handler");
        DATAIN = LoggerManager.getLogger("data_in");
        DATAOUT = LoggerManager.getLogger("data_out");
        ACCONTROL = LoggerManager.getLogger("appcritic_control");
        QUERY = LoggerManager.getLogger("query");
        CUSTOM_VIEWS = LoggerManager.getLogger("custom_views");
        PROBE_HEALTH = LoggerManager.getLogger("probe_health");
        METADATA = LoggerManager.getLogger("metadata");
        ALERTING = LoggerManager.getLogger("alerting");
        TASKENGINE = LoggerManager.getLogger("taskengine");
        // This category name is camel case, unlike the others.
        USER_INTERFACE = LoggerManager.getLogger("userInterface");
        CONFIGURE = LoggerManager.getLogger("configure");
        EVENTLISTENER = LoggerManager.getLogger("event_listener");
        EXTERNALSTORAGE = LoggerManager.getLogger("external_storage");
        TIME_SYNC = LoggerManager.getLogger("time_sync");
        REGISTRAR = LoggerManager.getLogger("registrar");
        WEBSERVER = LoggerManager.getLogger("webserver");
        RHTTP = LoggerManager.getLogger("rhttp");
        DHTTP = LoggerManager.getLogger("dhttp");
        CORRELATION = LoggerManager.getLogger("correlation");
        FACADE = LoggerManager.getLogger("facade");
        DIAGNOSTICS_SERVER = LoggerManager.getLogger("diag_server");
        DISTRIBUTOR = LoggerManager.getLogger("distributor");
        COMMON = LoggerManager.getLogger("common");
        MEDIATOR = LoggerManager.getLogger("mediator");
        ARCHIVE = LoggerManager.getLogger("archive");
        SUPER_MEDIATOR = LoggerManager.getLogger("super_mediator");
        THRESHOLDING = LoggerManager.getLogger("thresholding");
        R3_COLLECTOR = LoggerManager.getLogger("r3collector");
        ORACLE_COLLECTOR = LoggerManager.getLogger("oracle_collector");
        SQLSERVER_COLLECTOR = LoggerManager.getLogger("sqlserver_collector");
        MQ_COLLECTOR = LoggerManager.getLogger("mq_collector");
        TIBCO_EMS_COLLECTOR = LoggerManager.getLogger("tibco_ems_collector");
        WEBMETHODS_BROKER_COLLECTOR = LoggerManager.getLogger("webmethods_broker_collector");
        VMWARE_COLLECTOR = LoggerManager.getLogger("vmware_collector");
        SECURITY = LoggerManager.getLogger("security");
        ELT_WDE = LoggerManager.getLogger("elt_wde");
        EXPENSIVE_SANITY_CHECKS = LoggerManager.getLogger("sanity_checks");
        LICENSE = LoggerManager.getLogger("license");
        USER_ADMINISTRATION = LoggerManager.getLogger("useradmin");
        BAC_SAMPLES = LoggerManager.getLogger("bac_samples");
        ABSTRACT_SAMPLES = LoggerManager.getLogger("abstract_samples");
        // The BAC_CMDB field uses the category "ucmdb".
        BAC_CMDB = LoggerManager.getLogger("ucmdb");
        SYMBOLS = LoggerManager.getLogger("symbols");
        // The ENTITY_PURGING field uses the category "deletions".
        ENTITY_PURGING = LoggerManager.getLogger("deletions");
        STATUS_CHANGES = LoggerManager.getLogger("status_changes");
        // The IMPORT field uses "importing", but EXPORT uses "export".
        IMPORT = LoggerManager.getLogger("importing");
        EXPORT = LoggerManager.getLogger("export");
        DISCOVERY = LoggerManager.getLogger("discovery");
        DBFOUNDATION = LoggerManager.getLogger("dbfoundation");
        SERIALIZATION = LoggerManager.getLogger("serialization");
        DATA_BUFFER = LoggerManager.getLogger("data_buffer");
        HTTP_HEADERS = LoggerManager.getLogger("http_headers");
        MAC_FINDER = LoggerManager.getLogger("mac_finder");
        REMOTE_FILE_DOWNLOADER = LoggerManager.getLogger("remote_file_downloader");
        XML_DATA_PARSING = LoggerManager.getLogger("xml_data_parsing");
        XML_DATA = LoggerManager.getLogger("xml_data");
        OFFLINE = LoggerManager.getLogger("offline");
        BIZTXN = LoggerManager.getLogger("biztxn");
        PROBE_AGGREGATOR = LoggerManager.getLogger("probe_aggregator");
        BACHI = LoggerManager.getLogger("bachi");
    }

}
