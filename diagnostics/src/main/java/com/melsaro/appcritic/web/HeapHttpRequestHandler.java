/*
 * Answers with a new HeapInfo on every request, serialized or as XML, without forcing a collection
 * and without a privilege check here.
 */
package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.HeapInfo;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class HeapHttpRequestHandler extends AbstractHttpRequestHandler  {

    public HeapHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {
        sendDataResponse(xmlOutput, new HeapInfo(), request, response);
    }
    
}
