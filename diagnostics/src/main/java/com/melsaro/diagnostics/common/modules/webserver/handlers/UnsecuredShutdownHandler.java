/*
 * Limits the inherited shutdown handling to local callers. When "local_shutdownhandler.disabled"
 * is true, every caller gets only a DISABLED page. Otherwise a request from the IPv4 or IPv6
 * loopback address is passed to ShutdownHandler.handle, and any other caller gets an "Only
 * available on localhost" page.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.IShutdownRequestHandler;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class UnsecuredShutdownHandler extends ShutdownHandler {
	
	private PropertiesUtil properties;

	public UnsecuredShutdownHandler(IShutdownRequestHandler listener, PropertiesUtil properties) {
		super(listener);
		this.properties = properties;
	}
	
	
	@Override
	public void handle(String pathInContext, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response) throws IOException, ServletException {
		 String address = request.getRemoteAddr();
		 
		 // The property is read on every request and is checked before the address, so while it is
		 // set even local callers cannot reach the shutdown handling.
		 if (properties.getProperty("local_shutdownhandler.disabled", false)) {
				StringBuffer output = new StringBuffer(HtmlHelper.startHtml());
			    output.append("<H1>DISABLED</H1>");
			    output.append(HtmlHelper.endHtml());
				AbstractWebServerModule.sendHTMLResponse(output.toString(), request, response);
		 } else if (address.equals("127.0.0.1") || address.equals("0:0:0:0:0:0:0:1")) {
			 super.handle(pathInContext, request, httpServletRequest, response);
		 } else {
			 StringBuffer output = new StringBuffer(HtmlHelper.startHtml());
			    output.append("<H1>Only available on localhost</H1>");
			    output.append(HtmlHelper.endHtml());
				AbstractWebServerModule.sendHTMLResponse(output.toString(), request, response);
		 }
	}

}
