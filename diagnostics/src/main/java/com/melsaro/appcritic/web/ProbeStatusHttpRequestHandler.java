/*
 * Answers with the data source's probe status, serialized or as XML according to the xml
 * parameter.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class ProbeStatusHttpRequestHandler extends AbstractHttpRequestHandler {

    public ProbeStatusHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {
        sendDataResponse(xmlOutput, appCriticData.getProbeStatus(), request, response);
    }


}
