/*
 * Validation outcome; the no-argument constructor means passed, with no reason.
 */
package com.melsaro.diagnostics.common.modules.configure.api;

public class ValidationResult extends Result {
    public ValidationResult() {
        this(true, null);
    }

    public ValidationResult(boolean result, String reason) {
        super(result, reason);
    }
}
