/*
 * Adapts a SessionData to Jetty's MappedLoginService.UserPrincipal: the name and role checks read
 * the session, and both isAuthenticated and authenticate return true whatever credentials are
 * passed.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.modules.security.SessionData;

import org.eclipse.jetty.security.MappedLoginService;

public class UserPrincipalImpl implements MappedLoginService.UserPrincipal
{
    private final SessionData sessionData;

    public UserPrincipalImpl(final SessionData sessionData)
    {
        this.sessionData = sessionData;
    }

    public boolean isAuthenticated()
    {
        return true;
    }

    public boolean isUserInRole(final String role)
    {
        // The role string is turned into a privilege mask, so role membership depends only on
        // whether the session holds those privileges.
        final int privileges = SessionData.getPrivilegeMaskFromString(role);
        return sessionData.hasPrivileges(privileges);
    }

    public String getName()
    {
        return sessionData.getUserName();
    }

    public SessionData getSessionData()
    {
        return sessionData;
    }

    public boolean authenticate(Object credentials) {
        return true;
    }

}
