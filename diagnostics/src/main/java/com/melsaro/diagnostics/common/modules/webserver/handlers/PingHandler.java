/*
 * Answers every request with the plain text success, first calling ping on the listener if one was
 * given; a null listener only skips that call.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.IPingableObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class PingHandler extends AbstractHandler {

    /**
     * May be null; handle checks before calling it.
     */
    private IPingableObject listener = null;

    public void handle(String path, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response) throws IOException, ServletException {
        if(null != listener) {
            listener.ping();
        }
        AbstractWebServerModule.sendTextResponse("success", request, response);
    }

    public PingHandler(IPingableObject listener) {
        this.listener = listener;
    }
}
