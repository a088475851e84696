/*
 * Contract for code that consumes an HTTP result: it receives the response header, a HasState to
 * report progress on, and the body stream, and may throw IOException.
 */
package com.melsaro.diagnostics.common.net.httpProxy.api;

import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;

import java.io.IOException;
import java.io.InputStream;

public interface HttpResultHandler {

    public void handle(final HttpResultHeader responseHeader, final HasState describer, final InputStream handleMe) throws IOException;
}
