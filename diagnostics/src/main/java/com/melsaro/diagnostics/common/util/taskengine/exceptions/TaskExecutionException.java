/*
 * Checked exception for a task that failed, built from a message or wrapping the Throwable that
 * caused it.
 */
package com.melsaro.diagnostics.common.util.taskengine.exceptions;

public class TaskExecutionException extends Exception {
    public TaskExecutionException(String message) {
        super(message);
    }

    public TaskExecutionException(Throwable t) {
        super(t);
    }
}
