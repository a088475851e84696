package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Serves the transaction type trend for one slice.
 */
public class TxnTypeTrendHttpRequestHandler extends AbstractHttpRequestHandler
{
	public TxnTypeTrendHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule)
	{
		super(appCriticData, webserverModule);
	}

	protected void _handle(String pathInContext, String pathParams, HttpRequest request,	HttpResponse response, boolean xmlOutput) throws HttpException, IOException
	{
		// Trend for the slice named by the "slice" parameter, which is passed as null when absent.
		sendDataResponse(xmlOutput, appCriticData.getTransactionTypeTrend(request.getParameter("slice")), request, response);
	}
}
