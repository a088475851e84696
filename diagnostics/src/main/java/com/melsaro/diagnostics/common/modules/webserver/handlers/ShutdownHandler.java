package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.IShutdownRequestHandler;
import com.melsaro.diagnostics.common.util.HtmlHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Passes a shutdown request to its listener and sends back the page the listener wrote.
 * The request parameter "force" set to "true" asks for a shutdown without waiting.
 */
public class ShutdownHandler extends AbstractHandler {

    private final IShutdownRequestHandler listener;

    public ShutdownHandler(IShutdownRequestHandler listener) {
        this.listener = listener;
    }

    @Override
    public void handle(String pathInContext, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response) throws IOException, ServletException {
        boolean force = "true".equalsIgnoreCase(request.getParameter("force"));
        Loggers.WEBSERVER.info("Shutdown requested from " + request.getRemoteAddr() + (force ? " (forced)" : ""));

        StringBuffer output = new StringBuffer(HtmlHelper.startHtml());
        listener.handleShutdownRequest(output, force);
        output.append(HtmlHelper.endHtml());
        AbstractWebServerModule.sendHTMLResponse(output.toString(), request, response);
    }
}
