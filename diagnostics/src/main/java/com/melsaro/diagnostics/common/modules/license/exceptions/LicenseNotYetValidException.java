/*
 * Signals a license whose validity begins at a later date and keeps that date for callers; the
 * message embeds the date's toString, so the date must be non-null, and getLocalizationKey always
 * throws UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.modules.license.exceptions;

import java.util.Date;

public class LicenseNotYetValidException extends LicenseException {

    private final Date validOn;

    public LicenseNotYetValidException(final Date validOn) {
        super("License is not valid until " + validOn.toString());
        this.validOn = validOn;
    }

    public Date getValidDate() {
        return this.validOn;
    }

    @Override
    public String getLocalizationKey() {
        throw new UnsupportedOperationException();
    }

}
