/*
 * Registers this probe with a mediating server for data pulling at a fixed period. The constructor
 * reads that period from properties and converts it to whole seconds. postInitialize adds the
 * object to the server communication's periodic updates unless a tracing property is set. Each
 * executeUpdate call that the probe state allows builds a URL-encoded query of probe identity,
 * OID, host, run id, clock and the current pulling token, sends it as a GET to /datapull/register,
 * and reports success only on a 2xx reply. The first success after construction or unregister
 * turns on dhttp communication.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.net.ProbeAPIVersions;
import com.melsaro.diagnostics.common.net.httpProxy.UniquedMessage;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.probe.DataPullingTokenProvider;
import com.melsaro.diagnostics.probe.ProbeId;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ServerUpdate  extends AbstractModuleObject
    implements IServerCommunication.PeriodicUpdate {

    /**
	 * The default data pull registration rate we will use.
	 * Forty-five seconds, in milliseconds.
	 */
	private static final int DEFAULT_DATAPULL_REGISTRATION_RATE = 
		45000;
	
	/**
	 * The property holding the data pull registration rate.
	 */
	private static final String DATAPULL_REGISTRATION_RATE_PROPERTY = 
		"server.datapull.registration.rate";
    
    // data members
    private final DataPullingTokenProvider dataPullingTokenProvider;
    private final IExternalCommunication control;
    /**
     * True until a 2xx registration reply arrives; unregister sets it back, so the next successful
     * registration calls setApplyDhttpCommunication(true) again.
     */
    boolean firstCall = true;
    private final ICurrentTime currentTime;
    private final IServerCommunication serverCommunication;
    private final int updatePeriod;
    
    /**
     * System-clock time of the last attempted registration, or -1 before any attempt.
     * probe.processProbeUpdate receives it and decides whether a call goes ahead.
     */
    private long lastUpdated = -1; // last time we executed update

    public ServerUpdate(
            DataPullingTokenProvider dataPullingTokenProvider,
            IExternalCommunication control,
            IServerCommunication serverCommunication,
            ICurrentTime currentTime, PropertiesUtil props) {
        this.dataPullingTokenProvider = dataPullingTokenProvider;
        this.control = control;
        this.serverCommunication = serverCommunication;
        this.currentTime = currentTime;
		// The property is read as a millisecond duration, defaulting to 45000, and integer-divided
		// by 1000. The default gives 45 seconds, and any value under 1000 ms gives 0.
		long dataPullRateSeconds =
				props.getTimeDurationProperty(DATAPULL_REGISTRATION_RATE_PROPERTY,
				                              DEFAULT_DATAPULL_REGISTRATION_RATE)/1000;
		// A non-positive or int-overflowing result is only logged with the raw property text.
		// Construction continues and the cast below stores the value.
		if (dataPullRateSeconds <= 0 ||
				dataPullRateSeconds >= Integer.MAX_VALUE) {
			Loggers.QUERY.warning("Invalid value for property " +
					DATAPULL_REGISTRATION_RATE_PROPERTY + ": " +
					props.getProperty(DATAPULL_REGISTRATION_RATE_PROPERTY));
		}
		updatePeriod = (int)dataPullRateSeconds;
    } 

    @Override
    public void postInitialize(
            @SuppressWarnings("UnusedDeclaration") IModule module) 
    {
        // Reads the module's properties, not the PropertiesUtil given to the constructor.
        final PropertiesUtil p = module.getModuleProperties();

        // If the inline tracing is enabled, we do not want to do anything.
        if (       p.getProperty("online.cache.tracing.light", false)
                || p.getProperty("online.cache.tracing.full", false)) 
        {
            // do nothing
            return;
        }
        
        // The object is added to the periodic updates only here, so when either tracing flag is
        // true it is built but never added by this class.
        serverCommunication.addPeriodicUpdate(this); 
    }
    
    /* (non-Javadoc)
      * @see com.melsaro.diagnostics.probe.enterprise.IServerCommunication.PeriodicUpdate#getUpdatePeriod()
      */
    @Override
    public int getUpdatePeriod()
    {
        // Whole seconds, as computed in the constructor.
        return updatePeriod;    
    }
    
    /* (non-Javadoc)
      * @see com.melsaro.diagnostics.probe.enterprise.IServerCommunication.PeriodicUpdate#executeUpdate(
      * com.melsaro.diagnostics.common.net.server.RemoteServer, 
      * com.melsaro.diagnostics.probe.enterprise.IServerCommunication.ProbeCommState)
      */
    @SuppressWarnings("deprecation")
	@Override
    public boolean executeUpdate(
            RemoteServer server,
            IServerCommunication.ProbeCommState probe) 
    {
        // When no update is due, the method reports true without contacting the server and without
        // moving lastUpdated.
        if(!probe.processProbeUpdate(lastUpdated))
        {
            return true;
        }
        
        // Set before the request, so an attempt that fails or aborts on a null OID still counts as
        // the last update.
        lastUpdated = System.currentTimeMillis();
        
        boolean success = false;
        String path = "/datapull/register";
        ProbeId probeId = probe.getProbeId();
        ProbeData data = probe.getProbeData();
        StringBuffer args = new StringBuffer();
        // Only the first parameter omits the leading '&', so probe_id must stay first. The order
        // of these calls is the order of the query string.
        addParam(args, "probe_id", probeId.getId(), true);
        // The byte type is sent as its signed decimal text.
        addParam(args, "probe_type", Byte.toString(probeId.type), false); 
        addParam(args, "probe_group", probeId.groupName, false);
        addParam(args, "system_group", probeId.systemGroupName, false);
        addParam(args, "version", Version.getVersion(), false);
        addParam(args, "tenant_id", probeId.tenantId, false);
        String oid = probeId.getOID();
        
        // Without an OID no registered_oid can be sent to the mediator,
        // so the registration is not attempted and counts as a failure.
        if(oid == null)
        {
            Loggers.DATAIN.
                    severe("ServerUpdate aborting executeUpdate because OID is null");
            return false;
        }
        
        addParam(args, "registered_oid", oid, false);
        addParam(args, "host_name", data.getHostName(), false);

        // A JVM system property, defaulting to 0 when it is unset or not an integer. It is sent
        // either way.
        int verifyPort = Integer.getInteger(
                "com.melsaro.opal.common.io.mediator.verifyPort", 0);
        addParam(args, "verify_port", Integer.toString(verifyPort), false);
        
        String runId = control.getRunId();
        // run_id is left out of the query when the control has no run id.
        if(null != runId)
        {
            addParam(args, "run_id", runId, false);
        }

        // Uses the injected ICurrentTime, while lastUpdated and the connection timing use
        // System.currentTimeMillis.
        addParam(args, "current_time", 
                Long.toString(currentTime.currentTimeMillis()), false);
        addParam(args, "data_pulling_token", dataPullingTokenProvider.getCurrentToken(), false);

        // The disable parameter is present only for a disabled probe; it is never sent as false.
        if (probe.probeDisabled()) {
            addParam(args, "disable", "true", false);
        }

        InputStream is = null;
        HttpURLConnection httpConnect = null;

        try 
        {
            
            if (Loggers.DATAIN.isEnabledFor(5)) 
            {
                Loggers.DATAIN.debug("Connecting to " + path +
                        " on mediating server " + server.getObjectID() +
                    " with arguments " + args.toString());
            }
            
        	// Times only getConnection and the request setup, not the exchange that
        	// getResponseCode triggers.
        	long startTime = System.currentTimeMillis();
            httpConnect = server.getConnection(path, args.toString());
            httpConnect.setRequestMethod("GET");
            httpConnect.setUseCaches(false);
            httpConnect.setDoInput(true);
            httpConnect.setDoOutput(false);
            httpConnect.setRequestProperty("s_ver", String.valueOf(ProbeAPIVersions.DATAPULL_REGISTER));
            
            long endTime = System.currentTimeMillis();
            long connectTime = endTime - startTime;
            String delta_key = "Probe Time Delta update.";

            // A connection that takes 5000 ms or more is reported through the infrequent logger
            // under one fixed key.
            if (connectTime >= 5000)
            {
                getInfrequentLogger(delta_key)
                    .info(delta_key+" Time to acquire connection, delta [" +
                        connectTime + " ms.]");
            }

            // Sends the request and blocks for the status line.
            int responseCode = httpConnect.getResponseCode();
            
            // A 2xx reply opens the input stream and marks success; any other code opens the error
            // stream instead. Neither body is read, and the stream is opened only so it can be
            // closed in the finally block.
            if (responseCode >= 200 && responseCode < 300) 
            {
                is = httpConnect.getInputStream();
                if (firstCall) 
                {
                    serverCommunication.setApplyDhttpCommunication(true); 
                    firstCall = false;
                }
                
                success = true;
            }
            else 
            {
                is = httpConnect.getErrorStream();
            }

            // Error and redirection codes are logged on top of the success decision above. A 313
            // also asks the server communication to register again for this path.
            if (   UniquedMessage.isErrorCode(responseCode)
                || UniquedMessage.isRedirectionCode(responseCode))
            {
                // 313 means the probe has to register again
                if (313 == responseCode)
                {
                    serverCommunication.handleRegistrationNeeded(path);
                }

                String message = "Received error response (" + responseCode + ") from " + 
                    httpConnect.getURL() + " usingProxy[" + 
                    httpConnect.usingProxy() + "] Response Headers[" +
                    httpConnect.getHeaderFields() + "]";

                // The whole message is the key, so each distinct code, URL and header combination
                // is throttled separately.
                getInfrequentLogger(message).warning(message);

                if (Loggers.QUERY.isEnabledFor(5)) 
                {
                    Loggers.QUERY.debug(message);
                }
            }

        }
        catch (IOException ioe) {
            // success stays false. The message text, including the exception message, is the
            // throttling key.
            String message = "Exception caught connecting to " + path + ": " + ioe.getMessage();
            getInfrequentLogger(message).warning(message);
        }
        finally 
        {
            // clean up data connections
            try {
                // Each cleanup step has its own try, so a failure closing the stream does not skip
                // disconnect.
                if (is != null) 
                {
                    is.close();
                }
            }
            catch (Exception e) {
                // ignored
            }
            
            try 
            {
                if (null != httpConnect)
                {
                    httpConnect.disconnect();
                }
            }
            catch (Exception e) {
                // ignored
            }
        }
          
        return success;
    }
    
    /**
     * When DATAIN is enabled at level 5, returns the plain logger so every message appears.
     * Otherwise it returns an infrequent logger for the given key with interval argument 1800000,
     * which suppresses repeats of the same key.
     */
    private Logger getInfrequentLogger(String key) 
    {
        Logger logger = null;
        if (Loggers.DATAIN.isEnabledFor(5)) 
        {
            logger = Loggers.DATAIN;
        }
        else 
        {
            logger = InfrequentLogger.getInfrequentLogger(Loggers.DATAIN, 
                key, 
                1800000L, // log infrequently
                false);
        }
        
        return logger;
    }
    
    /* (non-Javadoc)
    * @see com.melsaro.diagnostics.probe.enterprise.IServerCommunication.PeriodicUpdate#unregister(
    * com.melsaro.diagnostics.probe.enterprise.IServerCommunication.ProbeCommState)
    */
    @Override
    public void unregister(IServerCommunication.ProbeCommState probe) {
        // A fresh token means the next registration sends a different data_pulling_token, and the
        // reset flag re-enables dhttp communication on the next 2xx reply.
        dataPullingTokenProvider.replaceToken();
        firstCall = true;
    }
    
    private void addParam( 
            StringBuffer args, 
            String paramName, 
            String paramValue, 
            boolean first) {

        // Both name and value pass through StringHelper.encodeUtf8. For example, probe_id=a
        // followed by probe_type=3 yields probe_id=a&probe_type=3.
        if (!first) {
            args.append("&");
        }

        args.append(StringHelper.encodeUtf8(paramName));
        args.append("=");
        args.append(StringHelper.encodeUtf8(paramValue));
    }
}
