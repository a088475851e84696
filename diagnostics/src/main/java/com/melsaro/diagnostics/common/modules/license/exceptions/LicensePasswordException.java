/*
 * Signals an invalid license creation password with a fixed message; getLocalizationKey has no key
 * and always throws UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.modules.license.exceptions;

public class LicensePasswordException extends LicenseException {

    private static final String MESSAGE = "Invalid license creation password.";

    public LicensePasswordException() {
        super(MESSAGE);
    }

    @Override
    public String getLocalizationKey() {
        throw new UnsupportedOperationException();
    }

}
