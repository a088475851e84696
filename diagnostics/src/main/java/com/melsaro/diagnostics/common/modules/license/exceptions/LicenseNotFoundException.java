package com.melsaro.diagnostics.common.modules.license.exceptions;

/**
 * To be thrown when no installed license can be found
 */
public class LicenseNotFoundException extends LicenseException {

    /**
     * Shown when no license is installed; data cannot be viewed until one is.
     */
    private static final String MESSAGE = "No license installed. You will be unable to view data without a license.";

    public LicenseNotFoundException() {
        super(MESSAGE);
    }

    @Override
    public String getLocalizationKey() {
        // The key is fixed, so a localized message ignores the text passed to the superclass.
        return "license.error.not_found";
    }

}
