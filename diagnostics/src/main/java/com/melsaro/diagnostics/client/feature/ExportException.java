package com.melsaro.diagnostics.client.feature;

/**
 * Thrown when a feature cannot produce its export.
 */
public class ExportException extends Exception {
    public ExportException() {
    }

    public ExportException(String message) {
        super(message);
    }
}
