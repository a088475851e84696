/*
 * Runnable that connects the direct client to the remote server, passing along an online cache
 * tracer when one could be set up. The constructor takes the first probe of the main module,
 * builds the tracer, and drops it when no trace stream is open, so connect receives either a
 * working tracer or null. run derives the connection's object id from the probe id and the web
 * server's local port the first time, stores it on the probe id, and then connects. Any exception
 * from connecting is logged at a limited rate and is not rethrown.
 */
package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.DirectClient;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.neptune.common.net.httpProxy.rclient.IResponseToRemoteListener;

/**
 * Connects the DirectClient to the remote server for the purpose of online cache
 * tracing.
 */
public class ProbeOnlineCacheTraceStarter implements Runnable
{
  private DirectClient directClient;
  private PropertiesUtil properties;
  /**
   * The logger is static but is reassigned by every constructor call.
   */
  private static Logger logger;
  private ProbeId probeId;
  private IJettyWebServer webServer;
  private RemoteServer remoteServer;
  private ProbeOnlineCacheTrace onlineCacheTrace;
  private IResponseToRemoteListener responseToRemoteListener;

  /**
   * Create a ProbeOnlineCacheTraceStarter to initiate a connection to the remote
   * server via the DirectClient.
   */
  public ProbeOnlineCacheTraceStarter(DirectClient directClient,
                                      PropertiesUtil properties,
                                      IMainModule mainModule,
                                      IJettyWebServer webServer,
                                      RemoteServer remoteServer,
                                      IResponseToRemoteListener responseToRemoteListener)
  {
    this.directClient = directClient;
    this.properties = properties;
    // Only the first probe is used for the OID and the trace folder.
    this.probeId = mainModule.getProbes()[0];
    this.webServer = webServer;
    this.remoteServer = remoteServer;
    logger = LoggerManager.getLogger(ProbeOnlineCacheTraceStarter.class);
    this.onlineCacheTrace = new ProbeOnlineCacheTrace(properties, mainModule, logger);

    // A tracer without a stream is replaced by null, so connect gets no tracer at all.
    if(null == this.onlineCacheTrace.getOnlineCacheTrace()) {
      this.onlineCacheTrace = null;
    }

    this.responseToRemoteListener = responseToRemoteListener;
  }

  public void run()
  {
      try {
          // With no direct client, run does nothing.
          if(directClient != null) {
              int localPort = webServer.getPort();

              String oid = probeId.getOID();
              // If null that means we haven't generated an OID yet.
              if(null == oid) {
                  // For example, probe id "p1" with port 8080 gives "p1:8080". It is stored on the
                  // probe id, so later runs reuse it even if the port changes.
                  oid = probeId.getId() + ":" + localPort;
                  probeId.setOID(oid);
              }

              directClient.connect(properties, remoteServer, oid, false, localPort, onlineCacheTrace, responseToRemoteListener);
          }
      } catch(Exception re) {
          // Any exception, including one from getPort, is caught here, so the thread running this
          // ends normally.
          InfrequentLogger.getInfrequentLogger(logger, "cache tracer failure", "cache tracer success", Long.MAX_VALUE).warning("cache tracer failure: " + remoteServer, re);
      }
  }
}
