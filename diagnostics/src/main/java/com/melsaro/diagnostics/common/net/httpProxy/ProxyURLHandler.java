package com.melsaro.diagnostics.common.net.httpProxy;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.server.RemoteServer;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * This class implements a proxy handler that forwards requests to a remote server
 */
public class ProxyURLHandler extends AbstractProxyHandler {

    /** The place to log our gripes */
    private final Logger logger;

    /** Whether requests are serviced locally rather than sent to a remote server */
    private final boolean forwardOnly;

    /** The remote server to query */
    private final RemoteServer destinationServer;

    /**
     * Create a ProxyURLHandler for a remote server
     *
     * @param server the server to dispatch requests to
     * @param componentName the name used as the handler's context path
     */
    public ProxyURLHandler(RemoteServer server, String componentName) {
        super("/" + componentName);

        this.destinationServer = server;

        this.logger = Loggers.WEBSERVER;

        this.forwardOnly = !server.isRemote();
    }

    public void handle(String pathInContext,
                       String pathParams, HttpRequest httpRequest,
                       HttpResponse httpResponse)
            throws HttpException, IOException {

        if (forwardOnly) {
            // 0 makes the request editable
            int last = httpRequest.setState(0);
            // The query is read before setPath and written back after it, so the rewritten request
            // keeps its original query string.
            String query = httpRequest.getQuery();
            // Drops the "/" + componentName prefix so the local server sees the path relative to
            // this handler's context.
            httpRequest.setPath(pathInContext);
            httpRequest.setQuery(query);
            // Restores the state saved above; the request must not be left editable.
            httpRequest.setState(last);

            // A local server is handled by re-dispatching through this same HTTP server.
            getHttpContext().getHttpServer().service(httpRequest, httpResponse);
        } else {
            /** This is the raw query */
            HttpCommand rc = createCommand(httpRequest, httpResponse);
            HttpReply rr = rc.dispatch(destinationServer, this.logger, null);

            processReply(httpRequest, httpResponse, rc, rr, rawPath);
        }
    }
}
