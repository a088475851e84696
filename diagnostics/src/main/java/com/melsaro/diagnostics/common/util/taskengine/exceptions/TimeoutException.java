/*
 * Subtype of TaskExecutionException, so callers that catch that type also catch this one.
 */
package com.melsaro.diagnostics.common.util.taskengine.exceptions;

public class TimeoutException extends TaskExecutionException {
    public TimeoutException(String message) {
        super(message);
    }
}
