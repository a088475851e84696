/*
 * Routes each request to a handler from a map keyed by path, trying the full path first and then
 * its first segment. setServer passes the server on to every non-null mapped handler, so the map
 * must be supplied through the constructor before the server is set.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class PathDispatcherHandler extends AbstractHandler {
    private Map pathHandlers = null;

    /**
     * With a null map or no match the request is left unhandled. Example: /status/detail misses
     * the exact lookup, indexOf('/', 1) finds 7, and /status/ is looked up; /status has no second
     * slash and is looked up whole.
     */
    public void handle(String pathInContext, Request httpRequest, HttpServletRequest servletRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
        if(null != pathHandlers) {
            Handler handler = (Handler) pathHandlers.get(pathInContext);
            if(null == handler) {
                int pathIdx = pathInContext.indexOf('/', 1);
                String path = -1 == pathIdx ? pathInContext : pathInContext.substring(0, pathIdx + 1);
                handler = (Handler) pathHandlers.get(path);
            }
            if(null != handler) {
                try {
                    handler.handle(pathInContext, httpRequest, servletRequest, httpResponse);
                } catch(IllegalStateException ise) {
                    LoggerManager.warning("PathDispatcherHandler", new StringBuffer("error processing HTTP request for ").append(httpRequest).append(": ").append(ise).toString());
                } catch(IOException ioe) {
                    LoggerManager.warning("PathDispatcherHandler", new StringBuffer("IO exception processing HTTP request for ").append(httpRequest).append(ioe).toString());
                    throw ioe;
                } catch(RuntimeException re) {
                    LoggerManager.severe("PathDispatcherHandler", new StringBuffer("unhandled exception processing HTTP request for ").append(httpRequest).toString(), re);
                    throw re;
                }
            }
        }
    }
    public void setServer(Server server) {
        super.setServer(server);
        if(null != pathHandlers) {
            Iterator handlers = pathHandlers.entrySet().iterator();
            while(handlers.hasNext()) {
                Map.Entry entry = (Map.Entry) handlers.next();
                Handler handler = (Handler) entry.getValue();
                if(null != handler) {
                    handler.setServer(server);
                }
            }
        }
    }
    public PathDispatcherHandler(Map pathHandlers) {
        this.pathHandlers = pathHandlers;
    }
}
