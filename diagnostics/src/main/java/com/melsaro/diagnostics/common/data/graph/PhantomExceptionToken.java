/*
 * Exception token that keeps only the token string. Its stack trace, detail and message are always
 * null, so readers must handle null.
 */
package com.melsaro.diagnostics.common.data.graph;

public class PhantomExceptionToken extends AbstractExceptionToken {
    public PhantomExceptionToken(String exceptionToken) {
        super(exceptionToken);
    }

    @Override
    public String getStackTrace() {
        return null;
    }

    @Override
    public String getDetail() {
        return null;
    }

    @Override
    public String getMessage() {
        return null;
    }
}
