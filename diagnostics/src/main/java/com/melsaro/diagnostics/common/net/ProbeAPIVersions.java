/*
 * Holds the protocol version numbers for each probe message type in static int fields, plus a
 * string constant `s_ver`. A static block runs once when the class is initialized and logs the
 * versions of five endpoints.
 */
package com.melsaro.diagnostics.common.net;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

/**
 * This class holds versions of the various probe to SM api
 */
public class ProbeAPIVersions {

    public static final String S_VER = "s_ver"; //NON-NLS

    /**
     * These fields are not final, so code can reassign them at runtime. The startup log shows only
     * their values at class initialization.
     */
    public static int LOG_TRACE = 2;
    public static int CALL_PROFILES = 3;
    public static int TREES = 2;
    public static int TRENDS = 1;
    public static int DATAPULL_REGISTER = 1;
    public static int REGISTRAR_REGISTER = 1;
    public static int KEEP_ALIVE = 1;
    public static int TIME_QUERY = 1;
    public static int METRICS = 1;

    //versions for the probeController Availability message
    public static int AVAILABILITY = 1;
    
    //version for the ClusterAccess InstanceMetricsMessage
    public static int INSTANCE_METRICS = 1;

    static {
        
        Logger logger = InfrequentLogger.getOnceAndOnlyOnceLogger(LoggerManager.getLogger("ProbeAPIVersions"),
                "ProbeAPIVersions");

        // Only five versions appear here. LOG_TRACE, CALL_PROFILES, TREES, TRENDS, METRICS and
        // INSTANCE_METRICS are not logged.
        logger.info("API VERSIONS:\n" +
                "/supermediator/TimeQuery, API version: " + TIME_QUERY + "\n" +
                "/registrar/keepalive, API version: " + KEEP_ALIVE + "\n" +
                "/registrar/register,  API version: " + REGISTRAR_REGISTER + "\n" +
                "/datapull/register,  API version: " + DATAPULL_REGISTER + "\n" +
                "/dataIn/Availability,  API version: " + AVAILABILITY
        ); //NOI18N
        
    }
}
