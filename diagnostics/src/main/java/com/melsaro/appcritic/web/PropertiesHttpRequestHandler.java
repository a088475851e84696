/*
 * Builds a new Properties object on each request instead of sending System.getProperties() itself,
 * so the extra keys added here never enter the JVM's own properties. In XML mode, the copy goes
 * through the Properties converter registered in newXStream.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.Version;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the system properties plus version, probe id and thread-tool state, but only for callers
 * holding the view privilege (VIEW_PRIV).
 */
public class PropertiesHttpRequestHandler extends AbstractHttpRequestHandler {
    
    public PropertiesHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {
        if (webserverModule.getSecurityHandler().requirePrivileges(SessionData.VIEW_PRIV, request, response)) {
            Properties p = new Properties();
            // Copies every entry, including any whose key or value is not a String.
            for (Iterator it = System.getProperties().entrySet().iterator(); it.hasNext();) {
                Map.Entry me = (Map.Entry) it.next();
                p.put(me.getKey(), me.getValue());
            }
            // The key is the fully qualified name of the Version class, not a short name.
            p.put(Version.class.getName(), Version.getVersion());
            p.put("probe.id", appCriticData.getProbeID());
            IThreadTool threadTool = appCriticData.getThreadToolInterface();
            boolean threadToolEnabled = false;
            // With no thread tool, threads.enabled is reported as "false".
            if (null != threadTool) {
                threadToolEnabled = threadTool.isEnabled();
            }
            // Stored as the text "true" or "false" rather than as a Boolean object.
            p.put("threads.enabled", threadToolEnabled ? "true" : "false");
            sendDataResponse(xmlOutput, p, request, response);
        }
    }

}
