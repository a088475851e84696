/*
 * Asks the data source to take a manual LWMD baseline and answers with an empty body. It ignores
 * the xml flag and all request parameters.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class LWMDBaselineRequestHandler extends AbstractHttpRequestHandler {

    public LWMDBaselineRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {
        appCriticData.manualLWMDBaseline();
        // The empty byte array is the entire reply, so the caller learns only that the baseline
        // call returned without throwing.
        AbstractWebServerModule.sendResponse(new byte[0], request, response);
    }

}
