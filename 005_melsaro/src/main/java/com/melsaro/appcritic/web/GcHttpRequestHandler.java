package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.HeapInfo;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Forces garbage collection and reports heap figures, but only for callers holding privilege level
 * 2.
 */
public class GcHttpRequestHandler extends AbstractHttpRequestHandler {

    public GcHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response, boolean xmlOutput)
            throws HttpException, IOException {
        if (webserverModule.getSecurityHandler().requirePrivileges(2, request, response)) {
            // gc, then finalization, then gc again, so that objects freed by finalizers are gone
            // before the heap is measured.
            System.gc();
            System.runFinalization();
            System.gc();
            sendDataResponse(xmlOutput, new HeapInfo(), request, response);
        }
    }

}
