package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import javax.servlet.ServletException;
import org.eclipse.jetty.server.Request;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the request that clears all collected profile data.
 */
public class ResetHttpRequestHandler extends AbstractHttpRequestHandler
{
	public ResetHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule)
	{
		super(appCriticData, webserverModule);
	}

	protected void _handle(String pathInContext, String pathParams, Request request,	HttpServletResponse response, boolean xmlOutput) throws ServletException, IOException
	{
		// Only a caller that passes the execute privilege check may clear profile data;
		// otherwise nothing is reset and this method writes no response itself.
		if (webserverModule.getSecurityHandler().requirePrivileges(SessionData.EXECUTE_PRIV, request, response))
		{
			appCriticData.resetProfileData();
			// An empty body is the whole reply; success is signalled by the response itself, not
			// by content.
			AbstractWebServerModule.sendResponse(new byte[0], request, response);
		}
	}
}
