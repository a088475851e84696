/*
 * Unchecked exception for a move between states that is not allowed.
 */
package com.melsaro.diagnostics.common.util.taskengine.exceptions;

public class IllegalStateTransitionException extends IllegalStateException {
    public IllegalStateTransitionException(String s) {
        super(s);
    }
}
