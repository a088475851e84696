/*
 * Parses and builds the agent's encoded argument strings of the form DIAG_ARG:key=value&key=value,
 * and derives descriptions of remote-call targets from them. A private constructor splits one
 * string into a small key/value map, and each static helper builds a throwaway instance, reads
 * properties from it and maps the raw type through TYPE_KEYS to a technology name. getTargetInfo
 * then applies per-technology rules: web service, remoting, JDBC, database APIs, and JMS or HTTP
 * hops that carry on an earlier web-service call. It merges the result with an earlier
 * RemoteMethodTargetInfo, preferring newly parsed values. Host names in URI targets pass through a
 * shared, replaceable CanonicalHostName before host:port is formed.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.CanonicalHostName;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.collections.tinymaps.FiveValuesTinyMap;
import com.melsaro.diagnostics.common.util.collections.tinymaps.TinyMap;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class MethodArgs {
    /**
     * Prefix that marks an encoded string; hasInternalEncoding tests for it and the constructor
     * strips it before splitting on ARG_SEPERATOR and ARG_EQUAL.
     */
    public static final String ARG_IDENTIFIER = "DIAG_ARG:";
    public static final String ARG_SEPERATOR = "&";
    public static final String ARG_EQUAL = "=";
    public static final String TYPE = "type";
    public static final String DB_TYPE = "db_type";

    // normalized vendor names
    public static final String ORACLE = "Oracle DB";
    public static final String SQL_SERVER = "SQL Server DB";

    private static final String ADO_SQL_SERVER_DB_NAME = "Sql";
    private static final String ADO_ORACLE_DB_NAME = "Oracle";

    /**
     * Key of the optional connection string argument.
     */
    public static final String CONN_STRING = "conn_string";

    /**
     * Maps the raw db_type names reported for database API calls to the normalized vendor names;
     * getTargetInfo consults it only in the ADO/PDO/OCI/MySQLi branch and keeps unmapped vendors
     * unchanged.
     */
    private static final Map<String, String> ADO_DB_TYPES = new HashMap<String, String>();

    static {
        ADO_DB_TYPES.put(ADO_ORACLE_DB_NAME, ORACLE);
        ADO_DB_TYPES.put(ADO_SQL_SERVER_DB_NAME, SQL_SERVER);
    }

    public static final String NAME = "name";
    public static final String TARGET = "target";
    public static final String EMPTY_TARGET = "null";

    public static final String RMI_TYPE = "rmi";
    public static final String CICS_TYPE = "cics";
    public static final String CORBA_TYPE = "Corba";
    public static final String JMS_TYPE = "jms";
    public static final String SAPRFC_TYPE = "sap";
    public static final String WS_TYPE = "ws";

    /**
     * Evaluates to DIAG_ARG:type=, so the prefix checks built on it succeed only when type is the
     * first argument, which is how buildWebServiceArguments writes it.
     */
    private static final String DIAG_ARG_PREFIX = ARG_IDENTIFIER + TYPE + "=";

    // used by WebService extraction knowing the diag_args string
    // starts with this as a way of determine if the arg is for ws
    private static final String WS_DIAG_PREFIX = DIAG_ARG_PREFIX + WS_TYPE;

    /**
     * Spelled out literally but equal to DIAG_ARG_PREFIX + JMS_TYPE; startsWith is case-sensitive
     * here, unlike the lowercased TYPE_KEYS lookup.
     */
    private static final String JMS_DIAG_PREFIX = ARG_IDENTIFIER + "type=jms";

    public static final String HTTP_TYPE = "http";
    public static final String JDBC_TYPE = "jdbc";
    public static final String ADO_TYPE = "ado";
    public static final String OCI_TYPE = "oci";
    public static final String PDO_TYPE = "pdo";
    public static final String MYSQLI_TYPE = "mysqli";
    public static final String ADO_HOST = "db_ds";
    public static final String ADO_INSTANCE = "db_db";

    /**
     * Placeholder for missing web-service fields; badField treats it, in any letter case, as no
     * value during merges.
     */
    private static final String UNKNOWN = "Unknown";
    public static final String REMOTING_TYPE = "remoting";
    private static final String REMOTING_CLASS_KEY = "remoting_class";
    private static final String REMOTING_OP_KEY = "remoting_op";
    public static final String MSMQ_TYPE = "msmq";
    public static final String WEBSOCKET_TYPE = "websocket";

    public static final String JMS_QUEUE_PROBE_ARC_TARGET_PREFIX = "queue://";
    public static final String JMS_TOPIC_PROBE_ARC_TARGET_PREFIX = "topic://";

    /**
     * The hashtable used to map from the lower-cased raw call type (i.e. corba) to the
     * ARC target type (i.e. Corba)
     */
    private static final Map<String, String> TYPE_KEYS;

    public static final String WS_ARG_OPERATION_NAME = "ws_op";
    public static final String WS_ARG_SERVICE_NAME = "ws_name";
    public static final String WS_NAMESPACE = "ws_ns";
    public static final String WS_PORT_NAME = "ws_port";

    /**
     * Volatile because setProbeHostInfo swaps in a whole new instance that
     * applyLocalHostCorrection must see on its next read; the static block gives it a default
     * first.
     */
    private static volatile CanonicalHostName canonicalHostName;
    /**
     * Stays null when the string lacks ARG_IDENTIFIER, and getProperty then answers null for every
     * key.
     */
    private final TinyMap<String,String> props;

    static {
        // build a map of all the agent types to arc target types
        TYPE_KEYS = new HashMap<String, String> ();
        // Keys are lowercased because getTargetInfo lowercases the raw type before lookup, so for
        // example CORBA or corba both map to TechnologyTypes.CORBA.name.
        TYPE_KEYS.put(RMI_TYPE.toLowerCase(), TechnologyTypes.RMI.name);
        TYPE_KEYS.put(CORBA_TYPE.toLowerCase(), TechnologyTypes.CORBA.name);
        TYPE_KEYS.put(CICS_TYPE.toLowerCase(), TechnologyTypes.CICS.name);
        TYPE_KEYS.put(JMS_TYPE.toLowerCase(), TechnologyTypes.JMS.name);
        TYPE_KEYS.put(SAPRFC_TYPE.toLowerCase(), TechnologyTypes.SAP.name);
        TYPE_KEYS.put(WS_TYPE.toLowerCase(), TechnologyTypes.WEB_SERVICE.name);
        TYPE_KEYS.put(HTTP_TYPE.toLowerCase(), TechnologyTypes.HTTP.name);
        TYPE_KEYS.put(JDBC_TYPE.toLowerCase(), TechnologyTypes.JDBC.name);
        TYPE_KEYS.put(ADO_TYPE.toLowerCase(), TechnologyTypes.ADO.name);
        TYPE_KEYS.put(PDO_TYPE.toLowerCase(), TechnologyTypes.PDO.name);
        TYPE_KEYS.put(OCI_TYPE.toLowerCase(), TechnologyTypes.OCI.name);
        TYPE_KEYS.put(MYSQLI_TYPE.toLowerCase(), TechnologyTypes.MYSQLI.name);
        TYPE_KEYS.put(REMOTING_TYPE.toLowerCase(), TechnologyTypes.REMOTING.name);
        TYPE_KEYS.put(MSMQ_TYPE.toLowerCase(), TechnologyTypes.MSMQ.name);
        TYPE_KEYS.put(WEBSOCKET_TYPE.toLowerCase(), TechnologyTypes.WEBSOCKET.name);

        canonicalHostName = new CanonicalHostName();
    }

    public static boolean hasInternalEncoding(String args) {
        // A null string is treated as not encoded rather than failing.
        return (args != null) && args.startsWith(ARG_IDENTIFIER);
    }

    public static boolean knownDBVendor(String vendor) {
        // Compares against the normalized names, so a raw value such as Oracle gives false until
        // ADO_DB_TYPES has mapped it.
        return ORACLE.equals(vendor) || SQL_SERVER.equals(vendor);
    }

    /**
     * Immutable set of web-service fields; create is the merge point used by getWebServiceInfo.
     */
    public static class WebServiceDataInfo {
        public final String wsName;
        public final String wsOperation;
        public final String wsNamespace;
        public final String wsPort;

        private WebServiceDataInfo(String wsName, String wsOperation, String wsNamespace, String wsPort) {
            this.wsName = wsName;
            this.wsOperation = wsOperation;
            this.wsNamespace = wsNamespace;
            this.wsPort = wsPort;
        }

        public static WebServiceDataInfo create(
                WebServiceDataInfo old,
                String wsName, String wsOperation, String wsNamespace, String wsPort) {
            // With an earlier record, each of its fields that is not null, empty or Unknown is
            // kept and only the bad ones take the new value: old wsName Orders with new wsName
            // Billing stays Orders.
            if (null == old) return new WebServiceDataInfo(wsName, wsOperation, wsNamespace, wsPort);
            return new WebServiceDataInfo(
                    !badField(old.wsName) ? old.wsName : wsName,
                    !badField(old.wsOperation) ? old.wsOperation : wsOperation,
                    !badField(old.wsNamespace) ? old.wsNamespace : wsNamespace,
                    !badField(old.wsPort) ? old.wsPort : wsPort);
        }
    }

    /**
     * Pull Web Service data out from the args string
     * @param alreadyCollected if not null, the data may be used to supplement
     *   a partial set of data that was collected earlier.
     */
    public static WebServiceDataInfo getWebServiceInfo(WebServiceDataInfo alreadyCollected, String args) {
        // When args is not encoded every property is null, so name and operation fall back to
        // Unknown and namespace and port stay null.
        MethodArgs params = new MethodArgs(args);
        String wsName = params.getProperty(WS_ARG_SERVICE_NAME);
        if (null == wsName || wsName.length() == 0) {
            // The warning goes through a logger keyed by the args string, and the field is then
            // set to the placeholder so create can replace it from an earlier record.
            InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.COMMON, args)
                    .warning("Could not extract ws_name from DIAG_ARG string: " + args);
            wsName = UNKNOWN;
        }
        String wsOperation = params.getProperty(WS_ARG_OPERATION_NAME);
        if (null == wsOperation || wsOperation.length() == 0) {
            InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.COMMON, args)
                    .warning("Could not extract ws_op from DIAG_ARG string: " + args);
            wsOperation = UNKNOWN;
        }
        String wsNamespace = params.getProperty(WS_NAMESPACE);
        String wsPort = params.getProperty(WS_PORT_NAME);
        // Because create favours the old record, an earlier complete capture is not overwritten by
        // this one.
        return WebServiceDataInfo.create(alreadyCollected, wsName, wsOperation, wsNamespace, wsPort);
    }

    /**
     * Immutable description of a call target; create merges two of them and writeJson serializes
     * the eight fields.
     */
    public static class RemoteMethodTargetInfo {
        public final String probeLevelTarget;
        public final String serviceLevelTarget;
        public final String callTarget;
        public final String callType;
        public final String probeDisplayTarget;
        public final String serviceDisplayTarget;
        public final String vendor;
        public final String connString;

        /**
         * @param callType
         *        The value corresponding to TechnologyTypes's name, (i.e., JMS, ADO, etc)
         */
        public RemoteMethodTargetInfo(
                String probeLevelTarget, String serviceLevelTarget, String callTarget, String callType, String probeDisplayTarget,
                String serviceDisplayTarget,
                String vendor, String connString) {
            this.probeLevelTarget = probeLevelTarget;
            this.serviceLevelTarget = serviceLevelTarget;
            this.callTarget = callTarget;
            this.callType = callType;
            this.probeDisplayTarget = probeDisplayTarget;
            this.serviceDisplayTarget = serviceDisplayTarget;
            this.vendor = vendor;
            this.connString = connString;
        }

        public static RemoteMethodTargetInfo create(
                RemoteMethodTargetInfo old,
                String probeLevelTarget,
                String serviceLevelTarget,
                String callTarget,
                String callType,
                String probeDisplayTarget,
                String serviceDisplayTarget,
                String vendor,
                String connString) {
            // Without an earlier record the new values are used as given, including nulls.
            if (null == old) {
                return new RemoteMethodTargetInfo(
                        probeLevelTarget, serviceLevelTarget, callTarget, callType,
                        probeDisplayTarget, serviceDisplayTarget, vendor, connString);
            } else {
                // Here the new value wins unless it is null, empty or Unknown; a new callType of
                // Unknown with an old one of JMS keeps JMS.
                return new RemoteMethodTargetInfo(
                        !badField(probeLevelTarget) ? probeLevelTarget : old.probeLevelTarget,
                        !badField(serviceLevelTarget) ? serviceLevelTarget : old.serviceLevelTarget,
                        !badField(callTarget) ? callTarget : old.callTarget,
                        !badField(callType) ? callType : old.callType,
                        !badField(probeDisplayTarget) ? probeDisplayTarget : old.probeDisplayTarget,
                        !badField(serviceDisplayTarget) ? serviceDisplayTarget : old.serviceDisplayTarget,
                        !badField(vendor) ? vendor : old.vendor,
                        !badField(connString) ? connString : old.connString);
            }
        }

        /**
         * Writes eight comma-separated name/value pairs with no surrounding braces or trailing
         * comma, so the caller must open and close the JSON object.
         */
        public void writeJson(Writer output) throws IOException {
            output.write(JsonUtil.getJsonNameValuePair("probe_level_target", probeLevelTarget));
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair("service_level_target", serviceLevelTarget));
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair("call_target", callTarget));
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair("call_type", callType));
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair("probe_display_target", probeDisplayTarget));
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair("service_display_target", serviceDisplayTarget));
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair("vendor", vendor));
            output.write(",");
            output.write(JsonUtil.getJsonNameValuePair("conn_string", connString));
        }
    }

    public static RemoteMethodTargetInfo getTargetInfo(String args) {
        // Same as the full overload with no fallback call target and no earlier record to merge.
        return getTargetInfo(args, null, null);
    }

    /**
     * Retrieve information about the target.
     *
     * Returns fields as follows:
     * probe_level_target: the probe's target (host:port for web services and remoting).
     * service_level_target: the service target, set for web service calls.
     * call_target: the target for the call type.  For jdbc it is the probe level target.
     * call_type: the type of call that was made.  @see TechnologyTypes.
     * probe_display_target: the renderable target for the probe.
     * service_display_target: the renderable target for the service (the web service name).
     * vendor: the db vendor, normalized when the name is known.
     * conn_string: the connection string, if any.
     *
     * @param args The arguments to parse.
     * @param alternateName The call target to use when args has no name.
     * @param oldRemoteTargetInfo if not null, supplies values for fields that could not be parsed.
     */
    public static RemoteMethodTargetInfo getTargetInfo(String args, String alternateName, RemoteMethodTargetInfo oldRemoteTargetInfo) {
        // Parsed once here; every getProperty below reads the same map.
        MethodArgs params = new MethodArgs(args);

        String target = params.getProperty(TARGET);
        // Both probe values start as the raw target and are rewritten only by the web-service and
        // remoting branches, or by the display logic for database APIs.
        String probeLevelTarget= target;
        String probeDisplayTarget= target;
        String callTarget = params.getProperty(NAME);
        // The name argument wins; alternateName is used only when args has no name key.
        if (null == callTarget) callTarget = alternateName;
        String serviceLevelTarget = null;// default error value
        String serviceDisplayTarget = null;
        String origTargetType = params.getProperty(TYPE);
        String vendor = params.getProperty(DB_TYPE);
        String connString = params.getProperty(CONN_STRING);
        // The lowercased raw type is mapped to a technology name; an unmapped type such as ftp
        // stays as given.
        String typeKey = (null == origTargetType) ? null : TYPE_KEYS.get(origTargetType.toLowerCase());
        if (null == typeKey) typeKey = origTargetType;
        // These branches compare by reference, which matches when typeKey came from TYPE_KEYS,
        // whose values are these same name fields.
        if (TechnologyTypes.WEB_SERVICE.name == typeKey && target != null) {
            String wsName = params.getProperty(WS_ARG_SERVICE_NAME);
            String wsOp = params.getProperty(WS_ARG_OPERATION_NAME);
            String uriPath = getURIPath(target);
            probeLevelTarget = getHostPort(target);
            probeDisplayTarget = probeLevelTarget;
            // A missing or placeholder service name is replaced by the last path segment, so
            // /svc/Orders yields Orders.
            if((wsName == null || wsName.equals("") ||
                    wsName.equals("unnamed") || wsName.equals("DefaultServiceName") || wsName.equals("null"))
                    && uriPath != null) {
                int lastSlash = uriPath.lastIndexOf("/");
                if(lastSlash != -1) {
                    wsName = uriPath.substring(lastSlash + 1);
                }
            }

            // Only when both parts are known does the call target become name::operation, such as
            // Orders::getOrder; otherwise it keeps the name or alternateName.
            if(wsName != null && wsOp != null) {
                callTarget = wsName + "::" + wsOp;
            }
            // For the example above this gives host:8080/svc/Orders.
            serviceLevelTarget = probeLevelTarget + uriPath;
            serviceDisplayTarget = wsName;
        } else if (TechnologyTypes.JMS.name == typeKey && oldRemoteTargetInfo != null && TechnologyTypes.WEB_SERVICE.name.equals(oldRemoteTargetInfo.callType)) {
            // This propagates the ws data forward across JMS boundary.
            typeKey = TechnologyTypes.WEB_SERVICE.name;
            // A JMS hop that follows a web-service call is relabelled as a web service and reuses
            // the earlier call target and service name.
            callTarget = oldRemoteTargetInfo.callTarget;
            serviceDisplayTarget = oldRemoteTargetInfo.serviceDisplayTarget;
            serviceLevelTarget = createJMSWebServiceTarget(probeLevelTarget, serviceDisplayTarget);
        } else if (TechnologyTypes.HTTP.name == typeKey && oldRemoteTargetInfo != null && TechnologyTypes.WEB_SERVICE.name.equals(oldRemoteTargetInfo.callType)) {
            // This propagates the ws data forward across HTTP boundary.
            typeKey = TechnologyTypes.WEB_SERVICE.name;
            callTarget = oldRemoteTargetInfo.callTarget;
            serviceDisplayTarget = oldRemoteTargetInfo.serviceDisplayTarget;
            // Unlike the JMS case, the HTTP hop copies the earlier service-level target unchanged
            // instead of building a new one.
            serviceLevelTarget = oldRemoteTargetInfo.serviceLevelTarget;
        } else if (TechnologyTypes.REMOTING.name == typeKey && target != null) {
            String remotingClass = params.getProperty(REMOTING_CLASS_KEY);
            String remotingOp = params.getProperty(REMOTING_OP_KEY);
            // Remoting targets are reduced to host:port in the same way as web-service targets.
            probeLevelTarget = getHostPort(target);
            probeDisplayTarget = probeLevelTarget;
            // Joins class and operation with a dot, for example OrderManager.place.
            callTarget = remotingClass + "." + remotingOp;
        } else if (TechnologyTypes.JDBC.name == typeKey) {
            // For JDBC the call target is the raw target, which is also used as the connection
            // string when conn_string is absent.
            callTarget = probeLevelTarget;
            if (null == connString) {
                connString = target;
            }
        } else if (TechnologyTypes.ADO.name == typeKey
                || TechnologyTypes.PDO.name == typeKey
                || TechnologyTypes.OCI.name == typeKey
                || TechnologyTypes.MYSQLI.name == typeKey) {
            // Database API calls also use the raw target as call target; only vendor and display
            // target get extra handling.
            callTarget = probeLevelTarget;
            // need to translate vendor
            String mappedDBType = ADO_DB_TYPES.get(vendor);
            // A raw vendor of Sql becomes SQL Server DB; a vendor not in the map, or a null one,
            // passes through as is.
            vendor = (mappedDBType != null) ? mappedDBType : vendor;
            // create the probeDisplayTarget
            String adoHost = params.getProperty(ADO_HOST);
            String adoInstance = params.getProperty(ADO_INSTANCE);
            // db_ds and db_db give srv1:Sales when both exist, either one alone when only one
            // exists, and otherwise the raw target remains.
            if (adoHost != null && adoInstance != null) {
                probeDisplayTarget = adoHost + ":" + adoInstance;
            } else if (adoHost != null) {
                probeDisplayTarget = adoHost;
            } else if (adoInstance != null) {
                probeDisplayTarget = adoInstance;
            }
        }
        // Merged so that fields this parse could not fill, such as a null probe target from a
        // failed getHostPort, come from the earlier record.
        return RemoteMethodTargetInfo.create(
                oldRemoteTargetInfo,
                probeLevelTarget, serviceLevelTarget, callTarget, typeKey,
                probeDisplayTarget, serviceDisplayTarget,
                vendor, connString);
    }

    public static String getURIPath(String uri) {
        // Strings without a colon are not treated as URIs and are returned whole after a warning;
        // those with a colon but no slash, such as host:1099, have no path and give an empty
        // string.
        if (uri.contains(":")) {
            if (uri.indexOf("/") < 0) {
                // hm... no hostName/URI
                return "";
            }
            try {
                URI targetUri = new URI(uri);
                return targetUri.getPath();
            } catch (URISyntaxException e) {
                InfrequentLogger.getOnceAndOnlyOnceLogger( Loggers.COMMON, uri ).warning(
                            "Failed to parse malformed uri for path [" + uri + "].");
                // Returns a marker text instead of a path, which getTargetInfo appends to the
                // service-level target like any other path.
                return "Malformed URI";
            }
        } else {
            // No :, try to use whole thing as the URI
            InfrequentLogger.getOnceAndOnlyOnceLogger( Loggers.COMMON, uri ).warning(
                    "Failed to parse uri with no ':' for path [" + uri + "]. Attempting to use the whole URI.");
            return uri;
        }
    }

    public static String getHostPort(String uri) {
        // Same guards as getURIPath: with a colon but no slash the string, such as host:1099, is
        // taken as already being host:port.
        if (uri.contains(":")) {
            if (uri.indexOf("/") < 0) {
                // hm... no hostName/URI
                return uri;
            }
            try {
                URI targetUri = new URI(uri);
                // The host is swapped for its canonical replacement before host and port are read,
                // so local aliases resolve to one name.
                targetUri = applyLocalHostCorrection(targetUri);
                int port = targetUri.getPort();

                // When the URI has no explicit port, http gives 80 and https 443; any other scheme
                // keeps -1 and the result has no port part.
                if (port == -1) {
                    // We try to get the "default port for the protocol"
                    port = getDefaultPort(targetUri);
                }
                return targetUri.getHost() + ((port == -1) ? "" : ":" + Integer.toString(port));
            } catch (URISyntaxException e) {
                InfrequentLogger.getOnceAndOnlyOnceLogger( Loggers.COMMON, uri ).warning(
                        "Failed to parse uri [" + uri + "]");
                // A parse failure gives null, which getTargetInfo can fill from an earlier record
                // during the merge.
                return null;
            }
        } else {
            // No :, don't know how to parse protocol...
            return null;
        }
    }

    /**
     * @param args The encoded diagnostics arguments.
     * @return call target for a call
     */
    public static String getCallTarget(String args) {
        MethodArgs params = new MethodArgs(args);
        // Passes the raw target as alternateName, so when args has no name the call target falls
        // back to the target.
        return MethodArgs.getTargetInfo(args, params.getProperty(TARGET), null).callTarget;
    }


    public static boolean isWebService(String args) {
        // Matches only when type=ws comes right after the prefix, as buildWebServiceArguments
        // produces.
        return (args != null) && args.startsWith(WS_DIAG_PREFIX);
    }

    public static boolean isJms(String args) {
        return (args != null) && args.startsWith(JMS_DIAG_PREFIX);
    }

    /**
     * Tries to extract the full target name from the arg-encoded target.
     *
     * @param args The fully encoded diagnostics arguments string.
     * @return The raw target string, embedded within the encoded arguments.
     */
    public static String getRawProbeTarget(String args) {
        // Returns a fixed message instead of null, so callers always receive a string.
        if (args == null) return "Error - no target"; // if there are no args what hope for the target?

        int targetIndex = args.indexOf("&" + TARGET + ARG_EQUAL);
        String target;

        // For DIAG_ARG:type=jdbc&target=db1&name=q the match is at the ampersand, and skipping the
        // eight characters of &target= lands on db1, which runs to the next ampersand or the end.
        if (targetIndex >= 0) {
            // FIXME: we don't properly handle escaped & in strings!
            int startIndex = targetIndex + TARGET.length() + ARG_SEPERATOR.length() + ARG_EQUAL.length();
            int endIndex = args.indexOf("&", startIndex);
            if (-1 != endIndex) {
                target = args.substring(startIndex, endIndex);
            } else {
                target = args.substring(startIndex);
            }
        } else {
            int targetFirstArgIndex = args.indexOf(ARG_IDENTIFIER + TARGET + ARG_EQUAL);
            // When target is the first argument it must follow the prefix at index 0; the value
            // then ends at the first ampersand in the whole string.
            if (targetFirstArgIndex == 0) {
                // found DIAG_ARG:target=
                int startIndex = ARG_IDENTIFIER.length()+TARGET.length()+ARG_EQUAL.length();
                int endIndex = args.indexOf("&");
                if (-1 != endIndex) {
                    target = args.substring(startIndex, endIndex);
                } else {
                    target = args.substring(startIndex);
                }
            } else {
                InfrequentLogger.getOnceAndOnlyOnceLogger( Loggers.COMMON, args ).warning(( "Failed to parse target from [" + args + "]" ) );
                // With no target key at all the whole args string is returned after a warning.
                target = args;
            }
        }

        return target;
    }

    /**
     * @return call type, the name of one of the TechnologyTypes
     */
    public static String getTargetType( String args ) {
        // Goes through the full parse, so the result is the mapped technology name, or the raw
        // type when it is not in TYPE_KEYS, or null when args has no type.
        return MethodArgs.getTargetInfo(args, null, null).callType;
    }

    /**
     * Build the web service-specific diagnostics arguments.
     * @param ws_name The web service name.
     * @param ws_op_name The web service operation name
     * @param ws_target_namespace The target namespace
     * @param ws_port_name The web service port name
     * @return The encoded diagnostics arguments string.
     */
    public static String buildWebServiceArguments(String ws_name, String ws_op_name, String ws_target_namespace,
        String ws_port_name) {

        StringBuilder ws_diag_arg = new StringBuilder();

        // Null inputs become Unknown, so the encoded string always has all four keys and badField
        // can later spot the placeholders.
        if (ws_name == null) ws_name = UNKNOWN;
        if (ws_op_name == null) ws_op_name = UNKNOWN;
        if (ws_target_namespace == null) ws_target_namespace = UNKNOWN;
        if (ws_port_name == null) ws_port_name = UNKNOWN;

        ws_diag_arg.append(ARG_IDENTIFIER);

        ws_diag_arg.append(TYPE).append(ARG_EQUAL).append(WS_TYPE);
        ws_diag_arg.append(ARG_SEPERATOR);
        ws_diag_arg.append(WS_ARG_SERVICE_NAME).append(ARG_EQUAL).append(ws_name);
        ws_diag_arg.append(ARG_SEPERATOR);
        ws_diag_arg.append(WS_ARG_OPERATION_NAME).append(ARG_EQUAL).append(ws_op_name);
        ws_diag_arg.append(ARG_SEPERATOR);
        ws_diag_arg.append(WS_NAMESPACE).append(ARG_EQUAL).append(ws_target_namespace);
        ws_diag_arg.append(ARG_SEPERATOR);
        ws_diag_arg.append(WS_PORT_NAME).append(ARG_EQUAL).append(ws_port_name);
        // For example DIAG_ARG:type=ws&ws_name=Orders&ws_op=get&ws_ns=Unknown&ws_port=Unknown,
        // with each value appended as given.
        return ws_diag_arg.toString();
    }

    private MethodArgs(String args) {
        TinyMap<String,String> parts = null;
        if (hasInternalEncoding(args)) {
            parts = new FiveValuesTinyMap<>();
            // The prefix is removed first so the first token is a plain key=value pair such as
            // type=ws.
            String[] params = StringHelper.tokenizeString(args.substring(ARG_IDENTIFIER.length()), ARG_SEPERATOR);
            for (String param : params) {
                // Splitting at the first equals sign lets values hold further ones: a=b=c stores
                // key a with value b=c.
                int firstEquals = param.indexOf(ARG_EQUAL);
                // Parameters without an '=' are skipped.
                if (firstEquals != -1) {
                    // recreateMapAdding returns the map to keep using, which may be a different
                    // instance, so the result must be reassigned each time.
                    parts = parts.recreateMapAdding(param.substring(0, firstEquals),param.substring(firstEquals + 1));
                }
            }
        }
        this.props = parts;
    }

    private String getProperty(String key) {
        // Guards against strings that were not encoded, where props is null.
        return null != props ? props.get(key) : null;
    }

    /**
     * Return a default port for the given protocol.  Presently we only return a value for 'known' protocol values.
     * -1 is returned for unknown protocols.
     * @param uri
     * @return 80 for the 'http' protocol, 443 for 'https', -1 for all others
     */
    private static int getDefaultPort(URI uri) {
        // Scheme matching ignores case, so HTTP and Https also get default ports.
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme)) {
            return 80;
        } else  if ("https".equalsIgnoreCase(scheme)) {
            return 443;
        }
        return -1;
    }

    public static void setProbeHostInfo(String ipAddress, String hostName) {
        // Replaces the shared instance in one write, so URIs parsed after this call use the new
        // host and address.
        canonicalHostName = new CanonicalHostName(hostName, ipAddress);
    }

    public static CanonicalHostName getCanonicalHostName() {
        return canonicalHostName;
    }


    /**
     * Replaces the host of the uri with its canonical replacement, if there is one.
     */
    private static URI applyLocalHostCorrection(URI uri) {
        URI result = uri;
        try {
            // Reads the shared instance once per call; a null answer means the host has no
            // canonical replacement and the URI is returned unchanged.
            String newHost = canonicalHostName.getCanonicalReplacement(uri.getHost());
            if (null != newHost) {
                // Rebuilds the URI with every other component kept, including an explicit port of
                // -1, so getHostPort still applies its default-port rule.
                result = new URI(uri.getScheme(), uri.getUserInfo(), newHost, uri.getPort(),
                    uri.getPath(), uri.getQuery(), uri.getFragment());
            }
        } catch (URISyntaxException e) {
            // Not expected, since the original URI parsed and only the host changes.
            InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.COMMON, uri.toString()).warning(
                    "Failed to parse uri [" + uri.toString() + "] while applying local host correction");
        }
        return result;
    }

    private static boolean badField(String field) {
        // Null, empty and the Unknown placeholder in any case count as missing, so the merges in
        // both create methods never let a placeholder overwrite a real value.
        return ((field == null) || (field.length() == 0) || UNKNOWN.equalsIgnoreCase(field));
    }

    /**
     * Create a JMS WebService target.
     */
    public static String createJMSWebServiceTarget(String callerProbeTarget, String wsName) {
        return callerProbeTarget + "/" + wsName;
    }
}
