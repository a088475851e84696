package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.IPingableObject;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

public class PingHandler extends AbstractHttpHandler {

    private IPingableObject listener = null;

    public void handle(String path, String query, HttpRequest request, HttpResponse response) throws HttpException, IOException {
        if(null != listener) {
            listener.ping();
        }
        AbstractWebServerModule.sendTextResponse("success", response);
    }

    public PingHandler(IPingableObject listener) {
        this.listener = listener;
    }
}
