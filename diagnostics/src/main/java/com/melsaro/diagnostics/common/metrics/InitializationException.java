package com.melsaro.diagnostics.common.metrics;

/**
 * Thrown when a metric collector cannot be initialized.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
