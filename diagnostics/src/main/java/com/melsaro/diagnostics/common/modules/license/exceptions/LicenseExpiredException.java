/*
 * Signals that the license has expired, with a fixed English message and the localization key
 * license.error.expired.
 */
package com.melsaro.diagnostics.common.modules.license.exceptions;

public class LicenseExpiredException extends LicenseException {

    public LicenseExpiredException() {
        super("License expired");
    }

    @Override
    public String getLocalizationKey() {
        return "license.error.expired";
    }

}
