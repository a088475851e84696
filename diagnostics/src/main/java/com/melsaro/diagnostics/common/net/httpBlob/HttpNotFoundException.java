/*
 * IOException type for HTTP 404 responses, which the retry loop retries without waiting.
 */
package com.melsaro.diagnostics.common.net.httpBlob;

import java.io.IOException;

public class HttpNotFoundException extends IOException {

    public HttpNotFoundException(String s) {
        super(s);
    }
}
