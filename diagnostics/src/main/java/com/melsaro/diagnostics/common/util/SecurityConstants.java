/*
 * Shared names, in parentheses, for any diagnostics user, any admin and any superuser.
 */
package com.melsaro.diagnostics.common.util;

public class SecurityConstants {

    public static final String ANY_DIAGNOSTICS_USER = "(any_diagnostics_user)";
    public static final String ANY_DIAGNOSTICS_ADMIN = "(any_diagnostics_admin)";
    public static final String ANY_DIAGNOSTICS_SUPERUSER = "(any_diagnostics_superuser)";

}
