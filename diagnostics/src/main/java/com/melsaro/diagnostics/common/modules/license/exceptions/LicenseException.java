package com.melsaro.diagnostics.common.modules.license.exceptions;

/**
 * Base of the reasons a license is refused. Each subclass names the resource key of the message
 * shown to the user.
 */
public abstract class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    protected LicenseException(String message) {
        super(message);
    }

    /**
     * @return the resource key of the localized message
     */
    public abstract String getLocalizationKey();
}
