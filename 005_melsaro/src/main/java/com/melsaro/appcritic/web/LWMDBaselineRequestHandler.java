package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Takes a manual LWMD baseline and replies with an empty body, whatever format was asked for.
 */
public class LWMDBaselineRequestHandler extends AbstractHttpRequestHandler {

    public LWMDBaselineRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response, boolean xmlOutput)
            throws HttpException, IOException {
        appCriticData.manualLWMDBaseline();
        AbstractWebServerModule.sendResponse(new byte[0], response);
    }

}
