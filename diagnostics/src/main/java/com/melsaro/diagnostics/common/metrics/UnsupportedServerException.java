package com.melsaro.diagnostics.common.metrics;

/**
 * Thrown when a metric collector finds a server it does not support.
 */
public class UnsupportedServerException extends InitializationException {

    public UnsupportedServerException(String message) {
        super(message);
    }
}
