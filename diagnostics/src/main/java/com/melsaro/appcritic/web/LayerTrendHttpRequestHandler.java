/*
 * Answers with the data source's layer trend for the requested slice, serialized or as XML.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class LayerTrendHttpRequestHandler extends AbstractHttpRequestHandler {

    public LayerTrendHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {
        // A missing slice parameter reaches getLayerTrend as null.
        sendDataResponse(xmlOutput, appCriticData.getLayerTrend(request.getParameter("slice")), request, response);
    }
}
