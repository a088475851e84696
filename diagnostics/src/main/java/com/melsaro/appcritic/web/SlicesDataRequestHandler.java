/*
 * Answers a request with the list of available slices from the shared profile data. The base
 * class's sendDataResponse chooses the encoding from xmlOutput.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class SlicesDataRequestHandler extends AbstractHttpRequestHandler
{
	public SlicesDataRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule)
	{
		super(appCriticData, webserverModule);
	}

	protected void _handle(String pathInContext, String pathParams, Request request,	HttpServletResponse response, boolean xmlOutput) throws ServletException, IOException
	{
		// The path, path parameters and query are ignored, so every call returns the same list for
		// the current data.
		sendDataResponse(xmlOutput, appCriticData.getAvailableSlices(), request, response);
	}
}
