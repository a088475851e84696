/*
 * Reserved names for a template group, the enterprise server's probe group, and the enterprise
 * server itself.
 */
package com.melsaro.diagnostics.common.modules.auth.permissions;

public abstract class PermissionsConstants {
    public static final String TEMPLATE_GROUP = "_template";
    public static final String ENTERPRISE_SERVER_PROBE_GROUP = "_server";
    public static final String ENTERPRISE_SERVER = "_enterprise";
}
