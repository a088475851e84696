package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpHandler;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

public class PathDispatcherHandler extends AbstractHttpHandler {
    private Map pathHandlers = null;

    public void handle(String pathInContext, String pathParams, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpException, IOException {
        if(null != pathHandlers) {
            HttpHandler handler = (HttpHandler) pathHandlers.get(pathInContext);
            if(null == handler) {
                int pathIdx = pathInContext.indexOf('/', 1);
                String path = -1 == pathIdx ? pathInContext : pathInContext.substring(0, pathIdx + 1);
                handler = (HttpHandler) pathHandlers.get(path);
            }
            if(null != handler) {
                try {
                    handler.handle(pathInContext, pathParams, httpRequest, httpResponse);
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
    public void initialize(HttpContext httpContext) {
        super.initialize(httpContext);
        if(null != pathHandlers) {
            Iterator handlers = pathHandlers.entrySet().iterator();
            while(handlers.hasNext()) {
                Map.Entry entry = (Map.Entry) handlers.next();
                HttpHandler handler = (HttpHandler) entry.getValue();
                if(null != handler) {
                    handler.initialize(httpContext);
                }
            }
        }
    }
    public PathDispatcherHandler(Map pathHandlers) {
        this.pathHandlers = pathHandlers;
    }
}
