package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Sends back the query string stored in the caller's security session.
 */
public class GetSessionDataRequestHandler extends AbstractHttpRequestHandler {

    public GetSessionDataRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response, boolean xmlOutput)
            throws HttpException, IOException {
        webserverModule.getModule().getModuleProperties();
        // The session data is used without a null check, so a request with no session data throws
        // here.
        SessionData sessionData = webserverModule.getSecurityHandler().getSessionData(request);
        
        sendDataResponse(xmlOutput, sessionData.getQueryString(), request, response);
    }

}
