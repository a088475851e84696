/*
 * Answers with the query string held in the caller's session data, which the security handler
 * finds from the request. The string is sent as a serialized object or marshalled by XStream.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class GetSessionDataRequestHandler extends AbstractHttpRequestHandler {

    public GetSessionDataRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {
        webserverModule.getModule().getModuleProperties();
        SessionData sessionData = webserverModule.getSecurityHandler().getSessionData(request);
        
        // Only the query string is sent; no other field of the session data leaves this handler.
        sendDataResponse(xmlOutput, sessionData.getQueryString(), request, response);
    }

}
