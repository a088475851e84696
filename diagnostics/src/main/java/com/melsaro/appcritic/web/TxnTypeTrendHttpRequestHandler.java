/*
 * Sends the transaction-type trend for the slice named by the "slice" request parameter.
 * sendDataResponse picks the encoding from xmlOutput.
 */
package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class TxnTypeTrendHttpRequestHandler extends AbstractHttpRequestHandler
{
	public TxnTypeTrendHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule)
	{
		super(appCriticData, webserverModule);
	}

	protected void _handle(String pathInContext, String pathParams, Request request,	HttpServletResponse response, boolean xmlOutput) throws ServletException, IOException
	{
		// A missing "slice" parameter yields null from getParameter, which is handed to
		// getTransactionTypeTrend as is.
		sendDataResponse(xmlOutput, appCriticData.getTransactionTypeTrend(request.getParameter("slice")), request, response);
	}
}
