package com.melsaro.diagnostics.common.modules.webserver.proxy;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Handles  pings proxied over web services.
 */
public class ProxyPingHandler extends AbstractHandler {

    public static final byte PING_FAIL    = 0;
    public static final byte PING_SUCCESS = 1;

    private static final byte[] PING_FAIL_BYTES    = {PING_FAIL};
    private static final byte[] PING_SUCCESS_BYTES = {PING_SUCCESS};
    /**
     * Handle a web services request. Requests will have no posted content.
     * Success means a socket could be opened to the local address and port
     * the request arrived on.
     *
     * Responses will contain a byte array.
     */
    public void handle(final String pathInContext, final Request request, final HttpServletRequest httpServletRequest, final HttpServletResponse response) throws IOException, ServletException
    {
        byte[] responseBytes = PING_FAIL_BYTES;
        final String host = httpServletRequest.getLocalAddr();
        final int port    = httpServletRequest.getLocalPort();
        try {
            Socket s = new Socket(host, port);
            s.close();
            responseBytes = PING_SUCCESS_BYTES;
        } catch (Throwable t) {
            responseBytes = PING_FAIL_BYTES;
        } finally {
            AbstractWebServerModule.sendResponse(responseBytes, request, response);
        }
    }

}
