package com.melsaro.diagnostics.common.modules.security;

import java.io.IOException;

/**
 * Gives the privileges of a user for a customer, Diagnostics server and probe group.
 * The listing and editing operations are optional: a manager that keeps no permission
 * properties of its own leaves them unsupported.
 */
public interface PermissionsManager extends SimplePermissionsManager {

    /** @return the privileges of the user in the given scope (null arguments mean the default scope) */
    String getPrivilegesString(String customer, String diagServer, String probegroup, UserInfo userInfo);

    /** @return the privileges of the user in the given scope as a bit mask */
    int getPrivilegeMask(String customer, String diagServer, String probegroup, UserInfo userInfo);

    /** Stores privileges for a user that only this manager knows. */
    void setLocalPermission(String user, String permissions, String customerName) throws IOException;

    /** Removes the permissions of a user. */
    void deleteUser(String user, String customerName) throws IOException;

    /** @return the permission properties of the given scope as text */
    default String getProperties(String server, String customer, String probegroup) throws IOException {
        throw new UnsupportedOperationException();
    }

    /** Replaces the permission properties of the given scope. */
    default void storeProperties(String server, String customer, String probegroup, String properties) throws IOException {
        throw new UnsupportedOperationException();
    }

    /** @return the servers known for the customer */
    default String[] getAllServers(String customerName) {
        throw new UnsupportedOperationException();
    }

    /** @return the probe groups of a server */
    default String[] getAllProbeGroupsInServer(String customerName, String serverName) {
        throw new UnsupportedOperationException();
    }

    /** @return the users holding permissions in the given scope */
    default String[] getPrincipals(String customerName, String probeGroup, String serverName) {
        throw new UnsupportedOperationException();
    }
}
