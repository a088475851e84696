package com.melsaro.diagnostics.common.net.httpProxy.rserver;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;
import com.melsaro.diagnostics.common.net.httpProxy.AbstractProxyHandler;
import com.melsaro.diagnostics.common.net.httpProxy.CommandMessage;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.api.HttpResultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class OutgoingRequestHandler extends AbstractProxyHandler {
    public static final String OUTGOING_PATH = "/out/";

    private final ReverseExecutionManager reverseExecutionManager;

    public OutgoingRequestHandler(ReverseExecutionManager rem) {
        super("/rhttp" + OUTGOING_PATH);
        reverseExecutionManager = rem;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public void handle(String target, final Request httpRequest, HttpServletRequest httpServletRequest, final HttpServletResponse httpResponse) throws IOException, ServletException {
        String uri = httpRequest.getRequestURI();
        if (httpRequest.getQueryString() != null && httpRequest.getQueryString().trim().length() > 0)
            uri += "?" + httpRequest.getQueryString();

        if (uri == null || !uri.startsWith(rawPath)) return;

        if (!SimpleSecurityHandler.verifyPrivileges(httpRequest, httpResponse, "rhttpout")) return;

        String path = uri.substring(rawPath.length());
        int slashIdx = path.indexOf('/');
        if (slashIdx == -1) {
            if (path.length() != 0) {
                //Only an id was given, redirect to the same path with a trailing /
                httpResponse.setHeader("Location", httpRequest.getRequestURL().append("/").toString());
                AbstractWebServerModule.sendResponse(301, "Trailing / required", httpRequest, httpResponse);
                return;
            }

            AbstractWebServerModule.sendTextResponse(400, "You need a full path to send a reverse proxied request", httpRequest, httpResponse);
            return;
        }
        String oid = path.substring(0, slashIdx);
        if (!SimpleSecurityHandler.blockInternalUser(httpRequest, httpResponse)) return;

        if (!reverseExecutionManager.hasConnectionTo(oid)) {
            AbstractWebServerModule.sendTextResponse(410, "No reverse connections available for " + oid, httpRequest, httpResponse);
            return;
        }

        String query = path.substring(slashIdx);
        forward(oid, query, null, httpRequest, httpResponse, rawPath + oid);
    }


    public void forward(final String oid, String query, String overridingAuthorization, final Request httpRequest, final HttpServletResponse httpResponse, final String path) throws IOException {
        final byte[] requestBody = readFully(httpRequest);

        final Map<String, String> fields = getFieldsFromRequest(httpRequest);
        if (null != overridingAuthorization) fields.put("Authorization", overridingAuthorization);

        final CommandMessage rc = new CommandMessage(oid, query, httpRequest.getMethod(), requestBody, fields);
        reverseExecutionManager.executeCommand(
                rc,
                new HttpResultHandler() {
                    public void handle(HttpResultHeader response, HasState describer, InputStream is) throws IOException {
                        processReply(httpRequest, httpResponse, rc, response, path, describer, is);
                    }
                }
        );
    }
}
