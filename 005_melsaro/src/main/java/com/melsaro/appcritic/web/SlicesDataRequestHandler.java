package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Returns the list of available slices, in XML or serialized form as the caller chose.
 */
public class SlicesDataRequestHandler extends AbstractHttpRequestHandler
{
	public SlicesDataRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule)
	{
		super(appCriticData, webserverModule);
	}

	protected void _handle(String pathInContext, String pathParams, HttpRequest request,	HttpResponse response, boolean xmlOutput) throws HttpException, IOException
	{
		// Takes no request parameters, so every call returns the same slice list until the data
		// changes.
		sendDataResponse(xmlOutput, appCriticData.getAvailableSlices(), request, response);
	}
}
