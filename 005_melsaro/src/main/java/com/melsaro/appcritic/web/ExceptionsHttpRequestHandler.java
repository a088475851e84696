package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.io.Serializable;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Returns the exceptions recorded for the slice named by the "slice" parameter, which may be null.
 */
public class ExceptionsHttpRequestHandler extends AbstractHttpRequestHandler {

    public ExceptionsHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response, boolean xmlOutput)
            throws HttpException, IOException {

        Serializable exceptions = appCriticData.getExceptions(request.getParameter("slice"));
        sendDataResponse(xmlOutput, exceptions, request, response);
    }

}
