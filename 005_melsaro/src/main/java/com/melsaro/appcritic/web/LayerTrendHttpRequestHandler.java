package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Returns the layer trend for the slice named by the "slice" parameter.
 */
public class LayerTrendHttpRequestHandler extends AbstractHttpRequestHandler {

    public LayerTrendHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response, boolean xmlOutput)
            throws HttpException, IOException {
        sendDataResponse(xmlOutput, appCriticData.getLayerTrend(request.getParameter("slice")), request, response);
    }
}
