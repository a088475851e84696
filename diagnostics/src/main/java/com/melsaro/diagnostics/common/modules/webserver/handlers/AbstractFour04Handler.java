/*
 * Re-declares the older Jetty handler's handle method as abstract, so every concrete subclass must
 * implement request handling itself.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

public abstract class AbstractFour04Handler extends AbstractHttpHandler {

    public abstract void handle(String pathInContext, String pathParams, HttpRequest httpRequest, HttpResponse httpResponse) throws HttpException, IOException;
    
}
