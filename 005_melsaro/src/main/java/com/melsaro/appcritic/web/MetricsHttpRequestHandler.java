package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.util.ArrayList;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Metrics as an IWritable XML collection, or as a serialized object.
 */
public class MetricsHttpRequestHandler extends AbstractHttpRequestHandler {

    public MetricsHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        super(appCriticData, webserverModule);
    }

    protected void _handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response, boolean xmlOutput)
            throws HttpException, IOException {

        if (xmlOutput) {
            // The XML path assumes the data is an ArrayList of IWritable; any other type fails
            // this cast.
            ArrayList list = (ArrayList) appCriticData.getMetricsData();
            sendXmlResponse(list, response);
        } else {
            sendDataResponse(false, appCriticData.getMetricsData(), request, response);
        }
    }
}
