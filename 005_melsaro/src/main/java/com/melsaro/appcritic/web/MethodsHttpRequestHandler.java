package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.Serializable;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Methods data for the "slice" parameter, in either format.
 */
public class MethodsHttpRequestHandler extends AbstractHttpRequestHandler {

    public MethodsHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response, boolean xmlOutput)
            throws HttpException, IOException {
        Serializable methodsData = appCriticData.getMethodsData(request.getParameter("slice"));

        if (xmlOutput) {
            // XML output uses its own XStream with a mode set on it, so the shared instance is
            // left unchanged.
            XStream xstream = new XStream();
            xstream.setMode(1002);
            sendXmlResponse(xstream, methodsData, response);
        } else {
            sendDataResponse(xmlOutput, methodsData, request, response);
        }

    }
}
