/*
 * Answers with the method data for the requested slice. XML output uses its own XStream rather
 * than the shared one, and binary output goes through sendDataResponse.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class MethodsHttpRequestHandler extends AbstractHttpRequestHandler {

    public MethodsHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {
        Serializable methodsData = appCriticData.getMethodsData(request.getParameter("slice"));

        if (xmlOutput) {
            // A fresh instance is needed because setMode changes the XStream it is called on;
            // calling it on the shared static instance would change XML output for every other
            // handler.
            XStream xstream = newXStream();
            xstream.setMode(1002);
            sendXmlResponse(xstream, methodsData, request, response);
        } else {
            sendDataResponse(xmlOutput, methodsData, request, response);
        }

    }
}
