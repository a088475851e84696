/*
 * Narrows HttpResultHandler so that handle declares no checked IOException, and callers need not
 * catch one.
 */
package com.melsaro.diagnostics.common.net.httpProxy.api;

import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;

import java.io.InputStream;

public interface HttpResultSafeHandler extends HttpResultHandler {

    @Override
    public void handle(final HttpResultHeader responseHeader, final HasState describer, final InputStream handleMe);
}
