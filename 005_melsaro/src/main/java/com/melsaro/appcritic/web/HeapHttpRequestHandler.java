package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.HeapInfo;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Reports current heap figures without forcing collection.
 */
public class HeapHttpRequestHandler extends AbstractHttpRequestHandler  {

    public HeapHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response, boolean xmlOutput)
            throws HttpException, IOException {
        sendDataResponse(xmlOutput, new HeapInfo(), request, response);
    }
    
}
