/*
 * Signals a license that fails validation, using either a default or the caller's message, with
 * the key license.error.not_valid.
 */
package com.melsaro.diagnostics.common.modules.license.exceptions;

public class LicenseValidationException extends LicenseException {

    public LicenseValidationException() {
        this("License is not valid.");
    }

    public LicenseValidationException(final String message) {
        super(message);
    }

    @Override
    public String getLocalizationKey() {
        return "license.error.not_valid";
    }
}
