/*
 * Lets session data be registered as an application and solution component by adding the two
 * element interfaces to SessionData. Each constructor only hands its input to a SessionData
 * constructor: the string form, a field-by-field copy of another session, or separate fields with
 * no roles.
 */
package com.melsaro.diagnostics.client.application.enterprise;

import com.melsaro.diagnostics.client.application.ApplicationElement;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A wrapper for SessionData.
 */
public class SessionDataWrapper extends SessionData implements com.melsaro.diagnostics.client.solution.SolutionElement, ApplicationElement {
    public SessionDataWrapper(String sessionData) {
        super(sessionData);
    }

    /**
     * Copies every field through its getter, roles included, so the wrapper carries the same
     * values as the given session; a null argument throws NullPointerException at the first
     * getter.
     */
    public SessionDataWrapper(SessionData sessionData) {
        super(sessionData.getCustomerName(),
                sessionData.isMmsMode(),
                sessionData.getPermissions(),
                sessionData.getUserName(),
                sessionData.getUserLocale(),
                sessionData.getUserTimeZone(),
                sessionData.getIntegratingApplication(),
                sessionData.getUserRoles());
    }

    /**
     * @param customerName       java.lang.String
     * @param mmsMode            boolean
     * @param permissions        int
     * @param userName           java.lang.String
     * @param userLocale         java.util.Locale
     * @param userTimeZone       java.util.TimeZone
     * @param integratingProduct SessionData.ApplicationType
     */
    public SessionDataWrapper(String customerName, boolean mmsMode,
                              int permissions, String userName, Locale userLocale, TimeZone userTimeZone,
                              SessionData.ApplicationType integratingProduct) {
        // Sessions built this way never carry roles; EnterpriseApp builds its session through this
        // constructor from system properties.
        super(customerName, mmsMode, permissions, userName, userLocale, userTimeZone, integratingProduct, NO_ROLES);
    }

}
