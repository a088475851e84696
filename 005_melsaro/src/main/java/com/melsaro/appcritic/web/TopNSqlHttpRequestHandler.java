package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.AggregateTopN;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.io.Serializable;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

public class TopNSqlHttpRequestHandler extends AbstractHttpRequestHandler
{
	public TopNSqlHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule)
	{
		super(appCriticData, webserverModule);
	}

	protected void _handle(String pathInContext, String pathParams, HttpRequest request,	HttpResponse response, boolean xmlOutput) throws HttpException, IOException
	{
		// A missing "slice" parameter is passed on as null.
		Serializable topNData = appCriticData.getTopNSQLData(request.getParameter("slice"));
		if (xmlOutput)
		{
			// The XML path requires the data to be an AggregateTopN; any other type fails with
			// ClassCastException here.
			AggregateTopN topN = (AggregateTopN) topNData;
			sendXmlResponse(topN.getAllValues(), response);
		}
		else
		{
			// Non-XML output sends the object as returned, with no cast.
			sendDataResponse(xmlOutput, topNData, request, response);
		}
	}
}
