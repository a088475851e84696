package com.melsaro.diagnostics.common.modules.license.exceptions;

/**
 * Exception that indicates that the license does not allow use on the
 * current server, based on network adapter address.
 */
public class LicenseNodeLockingException extends LicenseException {

    /**
     * Default message used when no network adapter address on this host is listed in the license.
     */
    public LicenseNodeLockingException() {
        super("None of this system's MAC addresses are permitted by this license.");
    }

    /**
     * Allows a more specific node-locking message while keeping the same localization key.
     */
    public LicenseNodeLockingException(final String msg) {
        super(msg);
    }

    @Override
    public String getLocalizationKey() {
        return "license.error.node_locked";
    }

}
