package com.melsaro.diagnostics.common.modules.license;

import com.melsaro.diagnostics.common.data.error.LocalizedError;

/**
 * The <tt>LicenseEngine</tt> interface provides an abstraction to license checking
 * and reporting.
 */
public interface LicenseEngine
{
    /**
     * Checks the license engine to see if it is currently valid.
     * <p>
     * The result of this method should be cached.  Any calls to reset or reload the 
     * license should cause the cache to be flushed.
     * </p>
     * <p>
     * An engine that verifies that the license is "valid" may use any method it 
     * deems useful to verify validity.  For example, this could make sure that the
     * license has not expired, but it might also do hardware id checks, etc.  The 
     * engine should return <code>true</code> if it is a valid license, and <code>false</code>
     * if it is not.
     * </p>
     * 
     * @return <code>true</code> if the license engine is valid; <code>false</code> otherwise.
     */
    public boolean isLicensed();
    
    /**
     * Gets a description of the license that includes registered user and other license info.
     * 
     * @param languages String representation of user language preferences to use for locale, or <code>null</code>
     * if the locale is unknown or irrelevant.
     * @return The description, guaranteed non-null.
     */
    public String getRegistrationText(String languages);
    
    /**
     * Creates an error that includes the license status information.  Specifically, whether
     * the license is valid or not, and the number of days until expiration if it is still
     * valid.
     * 
     * @return The error that includes the license status.
     */
    public LocalizedError createLocalizedLicenseError();
    
    /**
     * Indicates whether the license checking should always be reported to the user.
     * 
     * @return <code>true</code> if license should be reported to the user (in every instance,
     * even if licensed OK); <code>false</code> if license check is handled the same as
     * other alerts/events.
     */
    public boolean isUserVisible();
    
}
