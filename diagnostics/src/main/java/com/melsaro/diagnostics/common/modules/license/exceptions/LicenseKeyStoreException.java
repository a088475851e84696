/*
 * Signals a license key store problem with the caller's message; getLocalizationKey has no key and
 * always throws UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.modules.license.exceptions;

public class LicenseKeyStoreException extends LicenseException {

    public LicenseKeyStoreException(final String message) {
        super(message);
    }

    @Override
    public String getLocalizationKey() {
        throw new UnsupportedOperationException();
    }

}
