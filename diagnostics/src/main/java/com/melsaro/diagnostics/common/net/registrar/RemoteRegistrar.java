/*
 * Talks to a remote registrar over HTTP. Most methods build a query string or post an info object
 * through the inherited sendRequest and postRegistrarInfo helpers, then turn the raw response
 * bytes into a string, Properties or RegistrarData. The three mediator lookups all pass through
 * queryMediatorURL, which turns several HTTP error codes into marker strings rather than
 * exceptions. register and keepAlive enable or disable the info object they are given, based on
 * the response text. Lookups decode results with the LAN ID fixed at construction, and the
 * remaining registrar operations throw UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.net.registrar;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.ProbeAPIVersions;
import com.melsaro.diagnostics.common.net.registrar.health.IKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.HttpUrlConnectionHelper;
import com.melsaro.diagnostics.common.util.XmlOutput;
import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import mercury.picocontainer.PicoContainer;

/**
 * <p>
 * Title: RemoteRegistrar
 * </p>
 * <p>
 * Description: Remote Registrar connectivity over http
 * </p>
 */
public class RemoteRegistrar extends RemoteHttpComponent implements IRegistrar {
    /**
     * Index passed to decodeRegistrarData for a single-object lookup, as opposed to the 0..n-1
     * entry indexes used when decoding a list response in getList.
     */
    public static final int SINGLE_DATA = -1;
    /**
     * Element name written by xmlSerialize.
     */
    public static final String REGISTRAR_TAG = "Registrar";
    /**
     * Set once by the constructor, handed to every decodeRegistrarData call, and returned
     * unchanged by getLocalLanId.
     */
    private String localLanId;

    public RemoteRegistrar(PicoContainer pico, String baseUrl, String localLanId) {
        // Passes a null proxy, so the constructor below leaves forceProxyUsage at whatever the
        // superclass set.
        this(pico, null, baseUrl, localLanId);
    }

    /**
     * @param pico
     *            container
     * @param proxy
     *            proxy object
     * @param baseUrl
     *            registrar URL
     * @param localLanId
     *            lan id for this probe group
     */
    public RemoteRegistrar(PicoContainer pico, ProxyData proxy, String baseUrl, String localLanId) {
        super(pico, proxy, baseUrl);
        // Supplying a proxy also turns on the inherited forceProxyUsage flag, so a proxy given
        // here is always used for requests.
        if (proxy != null) {
            forceProxyUsage = true;
        }
        this.localLanId = localLanId;
    }

    @Override
    public void xmlSerialize(XmlOutput xmlOutput) {
        // Host and port come from the inherited component endpoint and are added as attributes
        // before the Registrar element is emitted.
        xmlOutput.addAttribute("host", getObjectHost());
        xmlOutput.addAttribute("port", Integer.toString(getObjectPort()));
        xmlOutput.emitStart(REGISTRAR_TAG, true, true);
    }

    /**
     * Get mediator List URL from a Auto registration URL.
     *
     * @param probeOID
     *            Probe OID
     * @param probeName
     *            Probe Name
     * @param hostName
     *            Host Name
     * @param tenantID
     *            Tenant ID
     * @param applicationKey
     *            Application Key
     * @param keepAliveInt
     *            Keep Alive Int
     * @param probeType
     *            Probe Type
     * @param probeIdentifier
     *            Probe Identifier
     * @param serviceName
     *            Mediator Service Name
     * @return Mediator List URL
     * @throws RegistrarException
     */
    public final String getMediatorURL(String probeOID, String probeName, String hostName, String tenantID,
            String applicationKey, long keepAliveInt, byte probeType, long probeIdentifier, String serviceName)
            throws RegistrarException {
        // The keep-alive interval is narrowed to int and then sent as decimal text; for example,
        // 30000 is sent as "30000".
        String keepAliveIntStr = new Integer((int) (keepAliveInt)).toString();

        // release_version is a constant and does not come from any argument.
        String releaseVersion = String.valueOf(16);
        // getQueryString pairs names with values by position, so both arrays must stay in the same
        // order and have the same length (ten entries here).
        String query = getQueryString(new String[] { "probe_oid", "probe_name", "host_name", "tenant_id", "app_name",
                "keep_alive_int", "release_version", "technology_type", "probe_identifier", "service_name" },
                new String[] { probeOID, probeName, hostName, tenantID, applicationKey, keepAliveIntStr,
                        releaseVersion, Byte.toString(probeType), Long.toString(probeIdentifier), serviceName });

        // The caller may get back a marker string such as "NotSupported" or "notAvailable" instead
        // of a URL; see queryMediatorURL.
        return queryMediatorURL(query);
    }

    /**
     * Uses the probeMetadata to send mediator
     *
     * @param probeOID
     *            probe oid
     * @param probeName
     *            probe name
     * @param hostName
     *            hostname
     * @param probeMetadata
     *            metadata containing more pertinent probe discovery information
     * @param tenantID
     *            tenant id
     * @param applicationKey
     *            application key
     * @return url String of the mediator
     * @throws RegistrarException
     */
    public final String getMediatorURL(String probeOID, String probeName, String hostName, String probeMetadata,
            String tenantID, String applicationKey) throws RegistrarException {
        // This variant sends six parameters: the metadata string replaces the keep-alive, release,
        // technology and identifier fields.
        String query = getQueryString(new String[] { "probe_oid", "probe_name", "host_name", "probe_metadata",
                "tenant_id", "app_name" }, new String[] { probeOID, probeName, hostName, probeMetadata, tenantID,
                applicationKey });

        return queryMediatorURL(query);
    }

    /**
     * Used by probe aggregator to obtain a mediator URL
     *
     * @param probeOID
     *            String
     * @param probeName
     *            String
     * @param hostName
     *            String
     * @param tenantID
     *            String
     * @param applicationKey
     *            String
     * @param paOID
     *            String
     * @param probeType
     *            byte
     * @param probeIdentifier
     *            long
     * @return String
     * @throws RegistrarException
     */
    public final String getMediatorURLByProbeAggregator(String probeOID, String probeName, String hostName,
            String tenantID, String applicationKey, String paOID, byte probeType, long probeIdentifier)
            throws RegistrarException {
        // Aggregator variant: the paOID is sent as aggregator_name, and there is no keep-alive or
        // release parameter.
        String query = getQueryString(
                new String[] { "probe_oid", "probe_name", "host_name", "tenant_id", "app_name", "aggregator_name",
                        "technology_type", "probe_identifier" }, new String[] { probeOID, probeName, hostName, tenantID,
                        applicationKey, paOID, Byte.toString(probeType), Long.toString(probeIdentifier) });

        return queryMediatorURL(query);
    }

    /**
     * Ask the registrar for the online configuration.
     *
     * @param tenantId
     *            the tenant ID
     * @param probeId
     *            the probe ID
     * @param version
     *            the version ID
     * @return The configuration
     * @throws RegistrarException
     */
    public String getOnlineConfiguration(String tenantId, String probeId, String version) throws RegistrarException {
        try {
            String query = getQueryString(new String[] { "tenantId", "probeId", "versionCounter" }, new String[] {
                    tenantId, probeId, version });

            // The body is decoded with the platform default charset, as new String(byte[]) always
            // does.
            byte[] responseBytes = sendRequest("/get_configuration", query);
            String response = new String(responseBytes);
            // A literal "<failed>" body is the registrar's failure signal and becomes the
            // exception message.
            if ("<failed>".equals(response)) {
                throw new RegistrarException(response);
            } else {
                return response;
            }
        } catch (ConnectException ce) {
            // The ConnectException and UnknownHostException catches must come before the
            // IOException catch because they are subclasses of it; these failures are wrapped
            // without being logged.
            throw new RegistrarException("Error getting online configuration: " + ce.getClass().getName() + " - "
                    + ce.getMessage());
        } catch (UnknownHostException uhe) {
            throw new RegistrarException("Error getting online configuration: " + uhe.getClass().getName() + " - "
                    + uhe.getMessage());
        } catch (IOException ioe) {
            if (ioe instanceof BadResponseCodeException) {
                BadResponseCodeException brce = (BadResponseCodeException) ioe;
                // A 404 means the registrar does not serve this path; the method returns the
                // marker "NotSupported" instead of throwing.
                if (brce.getResponseCode() == 404) {
                    // Commander does not support get_configuration path.
                    LoggerManager.severe("com.melsaro.opal.common.io.registrar", "Commander " + getObjectHost()
                            + " does not support the " + "/get_configuration" + " path.");

                    return "NotSupported";
                }
            }

            // Every other IOException, including other bad response codes, is logged and then
            // rethrown as a RegistrarException naming the exception class.
            HttpUrlConnectionHelper.logException(ioe);
            LoggerManager.debug("com.melsaro.opal.common.io.registrar", "Error getting online configuration.", ioe);
            throw new RegistrarException("Error getting online configuration: " + ioe.getClass().getName() + " - "
                    + ioe.getMessage());
        }
    }

    /**
     * Sends the query to /probe_registration and returns either the response body or a marker
     * string. The mapping is: 404 gives "NotSupported", 521 gives "invalidInfo", 500 gives
     * "notAvailable", 434 gives "Deactivate Probe For Sleep Time,<time>", and 433 gives
     * "Deactivate Probe". Any other failure throws a RegistrarException.
     */
    private String queryMediatorURL(String query) throws RegistrarException {
        try {
            byte[] responseBytes = sendRequest("/probe_registration", query);

            // Logged only after sendRequest returns, so a query that fails at the transport level
            // is not logged here.
            LoggerManager.info("Send registrar request with query: ", query);
            String response = new String(responseBytes);
            // A "<failed>" body throws, and that exception passes through the catches below
            // because they handle only IOException subclasses.
            if ("<failed>".equals(response)) {
                throw new RegistrarException(response);
            } else {
                LoggerManager.info("Green server received from the probe controller: ", response);
                return response;
            }
        } catch (ConnectException ce) {
            throw new RegistrarException("Error getting mediator: " + ce.getClass().getName() + " - " + ce.getMessage());
        } catch (UnknownHostException uhe) {
            throw new RegistrarException("Error getting mediator: " + uhe.getClass().getName() + " - "
                    + uhe.getMessage());
        } catch (IOException ioe) {
            if (ioe instanceof BadResponseCodeException) {
                BadResponseCodeException brce = (BadResponseCodeException) ioe;
                if (brce.getResponseCode() == 404) {
                    // Commander does not support probe_registration path.
                    LoggerManager.severe("com.melsaro.opal.common.io.registrar", "Commander " + getObjectHost()
                            + " does not support the " + "/probe_registration" + " path.");

                    return "NotSupported";
                } else if (brce.getResponseCode() == 521) {
                    LoggerManager
                            .severe(
                                    "com.melsaro.opal.common.io.registrar",
                                    "Commander "
                                            + getObjectHost()
                                            + " received invalid info (The combination of application key and tenant ID is invalid)");

                    return "invalidInfo";
                } else if (brce.getResponseCode() == 500) {
                    LoggerManager.severe("com.melsaro.opal.common.io.registrar", "Commander " + getObjectHost()
                            + " received internal server error (may indicate no available mediator)");

                    return "notAvailable";
                } else if (brce.getResponseCode() == 434) {
                    // For code 434 the exception message is read twice: once through the JSON
                    // errorMessage field for the log, and once for the sleep time. For example,
                    // "{errorMessage=Paused,sleepTime=300}" returns "Deactivate Probe For Sleep
                    // Time,300".
                    LoggerManager.severe("com.melsaro.opal.common.io.registrar",
                            getErrorMessageForSleep(brce.getMessage()));
                    return "Deactivate Probe For Sleep Time" + "," + extractSleepTime(brce.getMessage());
                } else if (brce.getResponseCode() == 433) {
                    // Code 433 logs the raw message text unchanged.
                    LoggerManager.severe("com.melsaro.opal.common.io.registrar", brce.getMessage());
                    return "Deactivate Probe";
                }
            }

            // Codes that are not mapped above, and plain IO failures, fall through to here and are
            // logged and wrapped.
            HttpUrlConnectionHelper.logException(ioe);
            LoggerManager.debug("com.melsaro.opal.common.io.registrar", "Error getting mediator.", ioe);
            throw new RegistrarException("Error getting mediator: " + ioe.getClass().getName() + " - "
                    + ioe.getMessage());
        }
    }

    /**
     * Returns the errorMessage field when the text parses as a non-empty JSON object. Null or
     * empty input is returned unchanged without parsing.
     */
    private String getErrorMessageForSleep(String originalMessage) {
        if (originalMessage == null || originalMessage.isEmpty()) {
            return originalMessage;
        }

        try {
            JSONObject jsonResponse = new JSONObject(originalMessage);

            // An empty JSON object carries no errorMessage, so the original text is kept.
            if (jsonResponse.length() <= 0) {
                return originalMessage;
            }

            String errorMessage = jsonResponse.getString("errorMessage");

            return errorMessage;

        } catch (JSONException je) {
            // If reading the JSON fails, the original text is returned so the log line still has
            // content.
            return originalMessage;
        }
    }

    /**
     * Takes the text between the last '=' and the last '}'. For "{sleepTime=300}", startIndex is
     * 11 and endIndex is 14, which gives "300". The message must be non-null, and its last '}'
     * must come after its last '='.
     */
    private String extractSleepTime(String message) {
        final int startIndex = message.lastIndexOf('=') + 1;
        final int endIndex = message.lastIndexOf('}');
        return message.substring(startIndex, endIndex);
    }

    /**
     * Posts the registration info with the register API version. Exactly "success" enables the
     * info, any body starting with "disabled" disables it, and any other body is thrown as a
     * RegistrarException.
     */
    @Override
    public void register(IRegistrationInfo registrationInfo) throws RegistrarException {
        try {
            String response = new String(postRegistrarInfo("/register", registrationInfo,
                    ProbeAPIVersions.REGISTRAR_REGISTER));
            if ("success".equals(response)) {
                registrationInfo.enable();
            } else if (response.startsWith("disabled")) {
                registrationInfo.disable();
            } else {
                throw new RegistrarException(response);
            }
        } catch (ConnectException ce) {
            // The exception message includes the registrar URL so the failing endpoint shows up in
            // the caller's error.
            throw new RegistrarException("error registering: registrar URL=" + getComponentUrl() + ", "
                    + ce.getClass().getName() + " - " + ce.getMessage());
        } catch (UnknownHostException uhe) {
            throw new RegistrarException("error registering: registrar URL=" + getComponentUrl() + ", "
                    + uhe.getClass().getName() + " - " + uhe.getMessage());
        } catch (IOException ioe) {
            // Unlike the connect and unknown-host cases, general IO failures are logged at severe
            // level together with the registration info.
            HttpUrlConnectionHelper.logException(ioe);
            LoggerManager.severe("com.melsaro.opal.common.io.registrar",
                    "Error registering " + registrationInfo + " registrar URL=" + getComponentUrl(), ioe);
            throw new RegistrarException("error registering: registrar URL=" + getComponentUrl() + ", "
                    + ioe.getClass().getName() + " - " + ioe.getMessage());
        }
    }

    @Override
    public String keepAlive(IKeepAliveInfo keepAliveInfo) throws RegistrarException {
        // The start time is recorded so that a failure report can say how long the post ran before
        // it failed.
        long startTime = System.currentTimeMillis();
        try {
            // The keep-alive info is posted with its own API version constant.
            byte[] response = postRegistrarInfo("/keepalive", keepAliveInfo, ProbeAPIVersions.KEEP_ALIVE);
            String responseStr = new String(response);
            // Any response not starting with "disabled" re-enables the info, including an empty
            // body.
            if (responseStr.startsWith("disabled")) {
                keepAliveInfo.disable();
            } else {
                keepAliveInfo.enable();
            }
            // The raw response text is returned so the caller can read anything beyond the enable
            // or disable decision.
            return responseStr;
        } catch (IOException ioe) {
            // Every IOException, including connect and unknown-host failures, ends up here and is
            // wrapped together with the elapsed milliseconds.
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            HttpUrlConnectionHelper.logException(ioe);
            throw new RegistrarException("error reading keepalive response: Duration of post request:" + duration
                    + " ms." + ioe.getMessage());
        }
    }

    @Override
    public void setLanID(String objectID, String type, String lanID) throws RegistrarException {
        // Throws unconditionally; callers holding this remote registrar cannot change LAN IDs
        // through it.
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void unregister(String objectID, String type) throws RegistrarException {
        // A null objectID is logged and ignored, and no request is sent.
        if (objectID == null) {
            LoggerManager.severe("com.melsaro.opal.common.io.registrar",
                    "RemoteRegistrar cannot unregister a null objectID. ");
            return;
        }
        String query = getQueryString(new String[] { "ID", "Type" }, new String[] { objectID, type });

        try {
            String response = new String(sendRequest("/unregister", query));
            // A body other than "success" is thrown as a RegistrarException with the body as its
            // message.
            if (!"success".equals(response)) {
                throw new RegistrarException(response);
            }
        } catch (IOException ioe) {
            // IO failures are only logged at debug level and are not rethrown, so the caller sees
            // a normal return.
            HttpUrlConnectionHelper.logException(ioe);
            LoggerManager.debug("com.melsaro.opal.common.io.registrar",
                    "Error unregistering " + objectID + "::" + type + " - " + ioe.getMessage());
        }
    }

    /**
     * returns the path that must be appended to the TCP endpoint to make the full URL to the controller
     *
     * @return String
     */
    public String getCommanderBasePath() {
        // Keeps only the part of the object name before the first slash, with a leading slash
        // added. For example, "ctrl/registrar" gives "/ctrl", and a name without a slash gives "".
        String objectName = getObjectName();
        int firstSlash = objectName.indexOf('/');
        if (firstSlash >= 0) {
            return '/' + objectName.substring(0, firstSlash);
        }
        return "";
    }

    @Override
    public synchronized ProxyData getProxy() {
        return this.proxy;
    }

    /**
     * get a registrar data object for a certain object ID
     *
     * @param objectID
     *            String
     * @param type
     *            String
     * @param pico
     *            container
     * @return RegistrarData
     */
    @Override
    public RegistrarData get(String objectID, String type, PicoContainer pico) {
        // Passes eatException as true, so lookup failures come back as null; the catch here only
        // satisfies the checked signature.
        RegistrarData ret;
        try {
            ret = get(objectID, type, pico, true);
        } catch (IOException e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Looks up one object through /lookup and decodes the Properties response at index
     * SINGLE_DATA. The result is null on a swallowed failure and may also be null if decoding
     * yields nothing.
     */
    public RegistrarData get(String objectID, String type, PicoContainer pico, boolean eatException)
            throws IOException {
        RegistrarData ret = null;
        String query = getQueryString(new String[] { "ID", "Type" }, new String[] { objectID, type });
        try {
            byte[] bytes = sendRequest("/lookup", query);
            Properties responseProps = new Properties();
            // The response body is parsed as a Java properties file, which is the key=value format
            // decodeRegistrarData reads.
            responseProps.load(new ByteArrayInputStream(bytes));
            ret = decodeRegistrarData(responseProps, localLanId, objectID, SINGLE_DATA, pico);
        } catch (IOException ioe) {
            HttpUrlConnectionHelper.logException(ioe);
            LoggerManager.debug("com.melsaro.opal.common.io.registrar",
                    "Error looking up " + objectID + "::" + type + " - " + ioe.getMessage());
            // With eatException false, the failure is logged first and then rethrown to the
            // caller.
            if (!eatException) {
                throw ioe;
            }
        }

        return ret;
    }

    @Override
    public RegistrarData get(String oid, PicoContainer pico) {
        // Lookup by OID alone is not available remotely; only the ID plus type overload above
        // sends a request.
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public Set getList(String type, boolean active, boolean useable) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public Set getListByNames(String type, Set objectNames, boolean active, boolean useable) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public Set getListByNames(String theType, Set objectNames) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public Set getListByNameAndHost(String theType, Set objectNames) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * get a list of the objects of a certain type that fulfill additional available criteria
     *
     * @param type
     *            String
     * @param lanID
     *            String
     * @param active
     *            boolean
     * @param useable
     *            boolean
     * @param pico
     *            container
     * @return Set<RegistrarData>
     */
    @Override
    public Set<RegistrarData> getList(String type, String lanID, boolean active, boolean useable, PicoContainer pico) {
        // Stays null if the request fails, so callers must tell null (the request failed) apart
        // from an empty set (no entries).
        Set<RegistrarData> ret = null;
        String query = getQueryString(new String[] { "lanid", "Type", "active" }, new String[] { lanID, type,
                Boolean.toString(active) });
        try {
            byte[] bytes = sendRequest("/list_lookup", query);
            Properties responseProps = new Properties();
            responseProps.load(new ByteArrayInputStream(bytes));
            // The Type parameter is overwritten with the value the registrar echoes back, so the
            // error log below shows that value if a later step fails.
            type = responseProps.getProperty("Type");
            String listLength = responseProps.getProperty("list_length");
            // list_length gives the number of entries. For example, "3" decodes entries 0, 1 and 2
            // from the same Properties.
            int numberOfMediators = new Integer(listLength).intValue();
            Set<RegistrarData> set = new HashSet<RegistrarData>();
            // Each entry is decoded against the requested lanID. Null results are skipped, and
            // duplicates collapse according to RegistrarData equality in the HashSet.
            for (int i = 0; i < numberOfMediators; i++) {
                RegistrarData data = decodeRegistrarData(responseProps, localLanId, lanID, i, pico);
                if (data != null) {
                    set.add(data);
                }
            }
            ret = set;
        } catch (IOException ioe) {
            HttpUrlConnectionHelper.logException(ioe);
            LoggerManager.debug("com.melsaro.opal.common.io.registrar",
                    "Error looking up " + type + "::" + lanID + " - " + ioe.getMessage());
        }
        // Returns the filled set, an empty set when list_length is 0, or null after an IO failure.
        return ret;
    }

    public Set getMultipleLists(String[] types, boolean active, boolean useable) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public Set getAll(String type) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public Set getAllOfTypeMatchId(String type, Filter filter) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public Set getAll() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void setInUse(final String uniqueID, final boolean isUsed, final String objectID, final String type)
            throws RegistrarException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public int selectForUse(String runID, String oid, boolean checkInUse, boolean selectInactive) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void setNotInUse(String runID, final Filter filter) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public Set getInUse(String uniqueID) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public Set getInUse(String uniqueID, String type) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public boolean isInUse(String oid, String runID) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void runCompleted(String runId) throws RegistrarException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void registerBacCoreServer(String oid, int port, String lanId, String user) throws RegistrarException {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public Set getRunsForObject(String objectID) {
        // Throws unconditionally; run history is not available through this remote registrar.
        throw new UnsupportedOperationException("remote call not yet implemented");
    }

    /**
     * Get the Saas Tenant ID
     *
     */
    @Override
    public String getSaasTenantId() {
        // Throws unconditionally; the tenant ID cannot be read through this class.
        throw new UnsupportedOperationException("remote call not yet implemented");
    }

    @Override
    public synchronized void addMediatorProbeUsage(String mediatorId, String probeCategory) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * get server properties
     *
     */
    @Override
    public DynamicPropertiesUtil getServerProperties() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public synchronized void removeMediatorProbeUsage(String probeId) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public synchronized int getMediatorProbeUsageCount(String probeId) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * @return the local lan id for this probe group (mediator)
     */
    @Override
    public String getLocalLanId() {
        // Returns the LAN ID given at construction, which is never changed afterwards.
        return this.localLanId;
    }

    @Override
    public Set<String> getCustomers() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void addListener(Listener listener) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * create a server object that refers to the same host and port as this registrar
     *
     * @param pico
     *            container
     * @return RemoteServer
     */
    public RemoteServer createRemoteServer(PicoContainer pico) {
        // The server URL is the registrar's component URL followed by the registrar's base path.
        // For example, an object name of "ctrl/registrar" appends "/ctrl".
        String commanderBasePath = this.getCommanderBasePath();
        String serverBaseUrl = this.getComponentUrl(false) + (null != commanderBasePath ? commanderBasePath : "");
        // The new server uses the same proxy as this registrar, so both reach the same host and
        // port the same way.
        return new RemoteServer(pico, this.proxy, serverBaseUrl);
    }
}
