package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Returns the probe status in the format the request asked for.
 */
public class ProbeStatusHttpRequestHandler extends AbstractHttpRequestHandler {

    public ProbeStatusHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response, boolean xmlOutput)
            throws HttpException, IOException {
        sendDataResponse(xmlOutput, appCriticData.getProbeStatus(), request, response);
    }


}
