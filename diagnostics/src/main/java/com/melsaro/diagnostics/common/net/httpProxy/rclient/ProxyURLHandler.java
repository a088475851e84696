/*
 * Jetty handler registered under "/" plus the component name. It holds the destination server, the
 * WEBSERVER logger and a flag that is true when that server is not remote. Its handle method
 * prints each request's path info to standard output and writes nothing to the response.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.httpProxy.AbstractProxyHandler;
import com.melsaro.diagnostics.common.net.server.RemoteServer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class ProxyURLHandler extends AbstractProxyHandler
{
	private final Logger logger;
	private final boolean forwardOnly;

	private final RemoteServer destinationServer;

	public ProxyURLHandler(RemoteServer server, String componentName)
	{
		super("/" + componentName);
		this.destinationServer = server;
		this.logger = Loggers.WEBSERVER;
		this.forwardOnly = !server.isRemote();
	}

	public void handle(String pathInfo, Request httpRequest, HttpServletRequest httpServletRequest, HttpServletResponse httpResponse) throws IOException, ServletException
	{
		String path = pathInfo;

		System.out.println(path);
	}
}
