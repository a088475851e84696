/*
 * Returns the top-N SQL data for the slice named by the "slice" request parameter. For XML output
 * the data is cast to AggregateTopN and only its getAllValues result is sent as XML. Otherwise the
 * whole object goes through sendDataResponse.
 */
package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.AggregateTopN;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

public class TopNSqlHttpRequestHandler extends AbstractHttpRequestHandler
{
	public TopNSqlHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule)
	{
		super(appCriticData, webserverModule);
	}

	protected void _handle(String pathInContext, String pathParams, Request request,	HttpServletResponse response, boolean xmlOutput) throws ServletException, IOException
	{
		// getParameter returns null when "slice" is absent, and that null is passed on unchanged.
		Serializable topNData = appCriticData.getTopNSQLData(request.getParameter("slice"));
		if (xmlOutput)
		{
			// The cast assumes the returned object is an AggregateTopN; any other type throws
			// ClassCastException here.
			AggregateTopN topN = (AggregateTopN) topNData;
			sendXmlResponse(topN.getAllValues(), request, response);
		}
		else
		{
			sendDataResponse(xmlOutput, topNData, request, response);
		}
	}
}
