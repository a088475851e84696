/*
 * Answers with the data source's exception data for the requested slice, as a serialized object or
 * as XML according to the xml parameter.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class ExceptionsHttpRequestHandler extends AbstractHttpRequestHandler {

    public ExceptionsHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {

        // The slice parameter is passed on unchanged, so it is null when the request has none; the
        // data source decides what null selects.
        Serializable exceptions = appCriticData.getExceptions(request.getParameter("slice"));
        sendDataResponse(xmlOutput, exceptions, request, response);
    }

}
