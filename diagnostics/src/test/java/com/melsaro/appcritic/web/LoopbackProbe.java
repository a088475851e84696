package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.LayersTrend;
import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.handlers.Credentials;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mercury.picocontainer.defaults.DefaultPicoContainer;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.B64Code;
import org.eclipse.jetty.util.StringUtil;

/**
 * A probe's profiler functions on a web server bound to the loopback address: the profiler module
 * serves /profiler/&lt;function&gt; through its handlers to a user the web server has logged in
 * with every privilege.
 */
public class LoopbackProbe {

    public final AppCriticWebServerModule module;
    public final URL profilerUrl;
    private final Server server;

    /**
     * @param data the probe's profile data, or null for a probe that has none
     */
    public LoopbackProbe(IAppCriticData data) throws Exception {
        this(data, null, null);
    }

    /**
     * @param data the probe's profile data, or null for a probe that has none
     * @param user the user whose password the probe asks for (Basic authentication), or null for none
     * @param password that user's password
     */
    public LoopbackProbe(IAppCriticData data, String user, String password) throws Exception {
        final String credential = (null == user) ? null : B64Code.encode(user + ":" + password, StringUtil.__ISO_8859_1);
        module = new AppCriticWebServerModule() {
            {
                securityHandler = new SimpleSecurityHandler(new PropertiesUtil(), true, 1, new DefaultPicoContainer(), null);
                setOwningModule(new AbstractModule() {
                });
            }
        };
        module.setProfileSource(data);
        final Map handlers = module.getHandlers();
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new AbstractHandler() {
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                               HttpServletResponse response) throws IOException, ServletException {
                if (null != credential && !credential.equals(Credentials.getEncodedCredential(request))) {
                    baseRequest.setHandled(true);
                    if (null != request.getHeader("Authorization")) {
                        // the web server refuses an unknown user or a wrong password
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                    // the web server's challenge for a request without credentials
                    response.setHeader("WWW-Authenticate", "Basic realm=\"" + SimpleSecurityHandler.REALM + "\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                // the web server's security layer has logged the user in
                baseRequest.setAttribute(SimpleSecurityHandler.SESSION_DATA_KEY, new SessionData());
                Handler handler = (Handler) handlers.get(target.substring("/profiler".length()));
                if (null != handler) {
                    handler.handle(target, baseRequest, request, response);
                }
            }
        });
        server.start();
        profilerUrl = new URL("http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + "/profiler");
    }

    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Profile data of a probe: its id, and a layer trend that records the slices asked for.
     */
    public static class Data implements IAppCriticData {
        public final LayersTrend trend = new LayersTrend(3, 5000000L);
        public int requests;
        public String lastSlice;

        public Serializable getLayerTrend(String slice) {
            requests++;
            lastSlice = slice;
            return trend;
        }

        public String getProbeID() {
            return "probe-7";
        }

        public IThreadTool getThreadToolInterface() {
            return null;
        }

        public Serializable getAvailableSlices() {
            return null;
        }

        public Serializable getMethodsData(String slice) {
            return null;
        }

        public Serializable getTopNSQLData(String slice) {
            return null;
        }

        public Serializable getExceptions(String slice) {
            return null;
        }

        public Serializable getTransactionTypeTrend(String slice) {
            return null;
        }

        public Serializable getLWMDData() {
            return null;
        }

        public void manualLWMDBaseline() {
        }

        public void resetProfileData() {
        }

        public Serializable getProbeStatus() {
            return null;
        }

        public Serializable getMetricsData() {
            return new ArrayList();
        }

        public void updateLastRequestTime() {
        }

        public void startCaptureIfNeeded() {
        }
    }
}
