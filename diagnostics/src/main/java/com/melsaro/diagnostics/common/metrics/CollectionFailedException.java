package com.melsaro.diagnostics.common.metrics;

/**
 * Thrown when a metric collector fails to collect its metrics.
 */
public class CollectionFailedException extends Exception {

    public CollectionFailedException(String message) {
        super(message);
    }

    public CollectionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
