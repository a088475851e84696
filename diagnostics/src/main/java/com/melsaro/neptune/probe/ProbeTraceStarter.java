/*
 * Runnable that connects a DirectClient to a remote server for this probe, passing it a ProbeTrace
 * only when that tracer holds an open stream. The constructor builds the tracer and keeps it only
 * if getTrace is non-null. run connects once and catches any exception, logging it instead of
 * letting it escape, so the thread running it ends normally.
 */
package com.melsaro.neptune.probe;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.DirectClient;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.neptune.common.net.httpProxy.rclient.IResponseToRemoteListener;

public class ProbeTraceStarter implements Runnable {
    private DirectClient directClient;
    private PropertiesUtil properties;
    /**
     * Static, yet reassigned by every constructor call; run logs through it.
     */
    private static Logger logger;
    private ProbeId probeId;
    private RemoteServer remoteServer;
    private ProbeTrace tracer;
    private IResponseToRemoteListener responseToRemoteListener;

    public ProbeTraceStarter(DirectClient directClient, PropertiesUtil properties, IMainModule mainModule, RemoteServer remoteServer, IResponseToRemoteListener responseToRemoteListener) {
        this.directClient = directClient;
        this.properties = properties;
        this.probeId = mainModule.getProbeId();
        this.remoteServer = remoteServer;
        logger = LoggerManager.getLogger(ProbeTraceStarter.class);
        // The trace file is opened here at construction, not when run executes.
        tracer = new ProbeTrace(properties, mainModule, logger);
        // A tracer without a stream is discarded, so connect receives null instead of a tracer
        // that writes nothing.
        if (null == tracer.getTrace()) {
            tracer = null;
        }
        this.responseToRemoteListener = responseToRemoteListener;
    }

    @Override
    public void run() {
        try {
            // With no client, run does nothing.
            if (directClient != null) {
                directClient.connect(properties, remoteServer, probeId.getId(), false, tracer, responseToRemoteListener);
            }
        }
        catch (Exception re) {
            // Catches every exception, runtime ones included, and logs it with the server; nothing
            // here retries the connection.
            InfrequentLogger.getInfrequentLogger(logger, "cache tracer failure", "cache tracer success", Long.MAX_VALUE).warning("cache tracer failure: " + remoteServer, re);
        }
    }

}
