/*
 * Forces a collection and then answers with a new HeapInfo, so the heap figures reflect memory
 * after garbage is reclaimed.
 */
package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.HeapInfo;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

/**
 * Forces garbage collection and reports heap figures, but only for callers holding the execute
 * privilege (EXECUTE_PRIV).
 */
public class GcHttpRequestHandler extends AbstractHttpRequestHandler {

    public GcHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {
        // When the check fails, nothing is collected or written by this method.
        if (webserverModule.getSecurityHandler().requirePrivileges(SessionData.EXECUTE_PRIV, request, response)) {
            System.gc();
            // Runs the pending finalizers between two collection requests, so objects released by
            // those finalizers can be reclaimed by the second pass before HeapInfo is built.
            System.runFinalization();
            System.gc();
            sendDataResponse(xmlOutput, new HeapInfo(), request, response);
        }
    }

}
