package com.melsaro.diagnostics.common.modules.security;

import java.io.IOException;
import java.util.Set;

/**
 * Checks user passwords and keeps the list of users, their privileges and roles.
 */
public interface PasswordManager extends SimplePermissionsManager {

    /**
     * Thrown when a user cannot be created or modified: the name is taken (create), unknown
     * (modify) or a new user has no password.
     */
    public static class UserManagementException extends Exception {
        private static final long serialVersionUID = 1L;

        public UserManagementException() {
            super();
        }

        public UserManagementException(String message) {
            super(message);
        }
    }

    /** @return the names of all known users */
    Set<String> getUserNames();

    /** @return the comma separated roles of the user, or null for an unknown user */
    String getRoleString(String username);

    /**
     * Changes the password, privileges or roles of an existing user; a null argument keeps the
     * current value.
     * @return whether anything was changed
     */
    boolean modifyUser(String userName, String password, String privileges, String roles, String currentUserName)
            throws IOException, UserManagementException;

    /** Creates a new user. */
    void createUser(String userName, String password, String privileges, String roles, String currentUserName)
            throws IOException, UserManagementException;

    /** Deletes a user of the given customer. */
    void deleteUser(String username, String currentUserName, String customerName) throws IOException;

    /**
     * @return the user's information when the password is right, else null
     */
    UserInfo validatePassword(String username, String password);

    /** @return true when privileges come from the password store itself (no per-customer permissions) */
    boolean implementsSimplePermissionModel();

    /** @return true when this store is the master copy of the users */
    boolean isAuthoritative();

    /** @return where the users are managed when that is not here, else null */
    String getRemoteLocation();
}
