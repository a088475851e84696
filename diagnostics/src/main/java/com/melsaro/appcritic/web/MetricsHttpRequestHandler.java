/*
 * Answers with the metrics data. XML output uses the record-by-record collection writer, and the
 * binary form serializes the whole object.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class MetricsHttpRequestHandler extends AbstractHttpRequestHandler {

    public MetricsHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, Request request, HttpServletResponse response, boolean xmlOutput)
            throws ServletException, IOException {

        if (xmlOutput) {
            // The XML path requires getMetricsData to return an ArrayList whose elements are
            // IWritable; the binary path sends whatever object is returned.
            ArrayList list = (ArrayList) appCriticData.getMetricsData();
            sendXmlResponse(list, request, response);
        } else {
            sendDataResponse(false, appCriticData.getMetricsData(), request, response);
        }
    }
}
