/*
 * Keeps an in-memory map from username to parsed password-and-privileges entries, rebuilt from a
 * properties-backed password file at construction, after each save made here, and whenever the
 * file store's listener reports a change. Lookups of privileges, privilege masks and password
 * checks read only that map. Create, modify and delete write the property, save the file, reload
 * the map and then log the change. Every method that touches the map is synchronized on the
 * instance, so a reload never interleaves with a lookup.
 */
package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.SHA2PasswordEncryptor;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;


/**
 * Manages a password file. Each entry maps a username to
 * "cryptedPassword,privileges".
 */
public class PasswordFileManager extends AbstractModuleObject {

    /**
     * Backing store, assigned once in the constructor; each entry maps a username to a
     * "cryptedPassword,privileges" string.
     */
    private DynamicPropertiesUtil userInfoFileMan;
    /**
     * Parsed view of the store, keyed by username; it is cleared and refilled on every load and
     * read only under the instance lock.
     */
    private final Map usernameMap = new HashMap();
    /**
     * The key class is loaded reflectively the first time any instance is built, then reused from
     * the static field by later instances.
     */
    private final IResourceManager resourceManager = ResourceManager.getResourceManager(
               (null != resourceManagerKeyClass) ? resourceManagerKeyClass : (resourceManagerKeyClass = classForName("com.melsaro.diagnostics.common.util.resource.ResourceManagerKey")));
    private static Class resourceManagerKeyClass;

    /**
     * Privileges given to a newly created user when the caller passes null.
     */
    private static final String DEFAULT_PRIVILEGES = "view";
    /**
     * Prefix for the resource keys of the log messages.
     */
    private static final String LOGGING_KEY = "standalone.log";

    private static class UserInfo {
        private final String cryptedPassword;
        private final String privileges;
        /**
         * Holds the plaintext after the first successful check, so later checks are a string
         * comparison instead of a hash check; a wrong password never fills it.
         */
        private String uncryptedPasswordCache;

        public String getPrivileges() {
            return privileges;
        }

        public boolean isValidPassword(String password) {
            if (uncryptedPasswordCache != null)
                return uncryptedPasswordCache.equals(password);
            // the shared UserInfo checks SHA-2 and crypt lines alike
            if (new com.melsaro.diagnostics.common.modules.security.UserInfo(null, cryptedPassword).isValidPassword(password)) { // correct login
                uncryptedPasswordCache = password;
                return true;
            }
            return false;
        }

        /**
         * Splits at the first comma only: "h,view,admin" gives hash "h" and privileges
         * "view,admin", while "h" alone gives empty privileges.
         */
        UserInfo(String info) {
            final int idx = info.indexOf(',');
            if (-1 == idx) { // no comma, no privileges
                cryptedPassword = info;
                privileges = "";
            } else {
                cryptedPassword = info.substring(0, idx);
                privileges = info.substring(idx + 1);
            }
        }
    }

    /**
     * Clearing first makes users removed from the file disappear; called by the constructor, after
     * each save here, and by the change listener.
     */
    private synchronized void load() {
        usernameMap.clear();
        Iterator users = userInfoFileMan.ownEntrySet().iterator();
        while (users.hasNext()) {
            Map.Entry entry = (Map.Entry) users.next();
            String username = (String) entry.getKey();
            String userinfo = (String) entry.getValue();
            usernameMap.put(username, new UserInfo(userinfo));
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    synchronized Set getUserNames() {
        return new HashSet(usernameMap.keySet());
    }

    /**
     * Null for an unknown user, and an empty string for a stored entry that has no comma.
     */
    public synchronized String getPrivilegesString(String username) {
        final UserInfo info = (UserInfo) usernameMap.get(username);
        String privileges = null;
        if (info != null) {
            privileges = info.getPrivileges();
        }
        return (privileges);
    }

    /**
     * An unknown user gets mask 0; otherwise SessionData converts the stored privilege string.
     */
    public synchronized int getPrivilegeMask(String username) {
        final String privileges = getPrivilegesString(username);
        int ret = 0;
        if (privileges != null) {
            ret = SessionData.getPrivilegeMaskFromString(privileges);
        }
        return ret;
    }

    static class UserManagementException extends Exception {}

    /**
     * Returns true only when it saved the file; a null password or null privileges means keep the
     * stored value.
     */
    private synchronized boolean createOrModifyUser(String username, String password, String privileges, 
                                                    boolean createUser, String currentUserName) 
    throws IOException, UserManagementException {
        // take care of some sanity checks
        String userInfoString = userInfoFileMan.getProperty(username);
        boolean userExists = (userInfoString != null);
        // Creating a name that exists, or modifying one that does not, is rejected.
        if (createUser == userExists)
           throw new UserManagementException();
        if ((!userExists) && (password == null))
            throw new UserManagementException();
        // Modifying with neither password nor privileges is logged as an error and returns false
        // without saving.
        if ((userExists) && (password == null) && (privileges == null)) {
        	RuntimeException e = new IllegalArgumentException();
        	Loggers.SECURITY.severe(e, e);
        	return false;
        }
        String newPrivileges;
        boolean privilegesChanged;
        String cryptedPassword;
        boolean passwordChanged;

        // get privileges
        if (privileges != null) {
            newPrivileges = privileges;
            if (createUser) {
            	privilegesChanged = true;
            } else {
                // For an existing user, only a privilege string different from the stored one
                // counts as a change.
                privilegesChanged = (!newPrivileges.equals(new UserInfo(userInfoString).getPrivileges()));
            }
        } else {
            if (userExists) {
                newPrivileges = new UserInfo(userInfoString).getPrivileges();
                privilegesChanged = false;
            } else {
                newPrivileges = DEFAULT_PRIVILEGES;
                privilegesChanged = true;
            }
        }

        // get the password amd set passwordChanged flag
        if (password == null) {
            // Reachable only for an existing user, because a new user without a password was
            // rejected above, so the stored hash is reused unchanged.
            cryptedPassword = new UserInfo(userInfoString).cryptedPassword;
            passwordChanged = false;
        } else {
            // The change check uses the current map: re-entering the same password counts as
            // unchanged, yet if privileges did change, the fresh salted hash is still what gets
            // saved.
            cryptedPassword = SHA2PasswordEncryptor.getSaltedCryptPassword(password);
            passwordChanged = (!validatePassword(username, password));
        }

        // don't re-save if nothing has changed
        if ((!privilegesChanged) && (!passwordChanged)) 
            return false;
        
        // everything is ready, so modify the userInfoFileMan
        userInfoString = new StringBuffer().append(cryptedPassword).append(",").append(newPrivileges).toString();
        userInfoFileMan.setProperty(username, userInfoString);
        userInfoFileMan.save();
        // Reloads at once so the map reflects the save without waiting for the listener.
        load();

        // build the message to log
        StringBuffer msg = new StringBuffer();
        if (createUser) {
            msg.append(resourceManager.getString(LOGGING_KEY + ".new_user"));
            msg.append(" ");
        }
        String passwordChangedString = resourceManager.getString(LOGGING_KEY + ".password_changed");
        String privilegesChangedString = resourceManager.getFormattedString(
                LOGGING_KEY + ".privileges_changed", new String [] { newPrivileges });
        // A new user is never in the map, so its password check fails and both flags are true;
        // creation therefore always logs the combined message, prefixed with the new-user text.
        if (passwordChanged && privilegesChanged) {
            msg.append(resourceManager.getFormattedString(LOGGING_KEY + ".message_and", 
                    new String [] { username, passwordChangedString, privilegesChangedString, currentUserName }));
        } else if (passwordChanged) {
            msg.append(resourceManager.getFormattedString(LOGGING_KEY + ".message", 
                    new String [] { username, passwordChangedString, currentUserName }));
        } else {
            msg.append(resourceManager.getFormattedString(LOGGING_KEY + ".message", 
                    new String [] { username, privilegesChangedString, currentUserName }));
        }
        log(msg.toString());
        return true;
    }

    public synchronized  boolean modifyUser(String userName, String password, String privileges, 
                                            String currentUserName) 
    throws IOException, UserManagementException {
		// Returns false when nothing changed or the request carried nothing to change.
		return createOrModifyUser( userName, password, privileges, false, currentUserName);
    }
    
    public synchronized void createUser(String userName, String password, String privileges, 
                                        String currentUserName) 
    throws IOException, UserManagementException {
        // The result is discarded; a successful create always saves because both change flags are
        // true.
        createOrModifyUser( userName, password, privileges, true, currentUserName);
    }

    public synchronized void deleteUser( String username, String currentUserName) throws IOException {
        // Only a name that was present triggers a save, reload and log entry; unknown names are
        // silently ignored.
        if (this.userInfoFileMan.remove(username) != null) {
            userInfoFileMan.save();
            load();
            log(resourceManager.getFormattedString("standalone.log.delete_user",  
                    new String [] { username, currentUserName }));
        }
    }

    /**
     * Validate the user's login.
     * @param username The user's username.
     * @param password The user's password.
     * @return 'true' if the user's login is valid.
     */
    public synchronized boolean validatePassword(String username, String password) {
        // An unknown user is simply invalid; no exception is thrown.
        final UserInfo info = (UserInfo) usernameMap.get(username);
        if (info != null)
            return info.isValidPassword(password);
        else
            return false;
    }

    private synchronized void log(String message) {
        Loggers.USER_ADMINISTRATION.info(message);
    }

    /**
     * Turns a missing class into an error, so a failed lookup aborts the field initializer instead
     * of returning null.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    public PasswordFileManager(ModuleLoader loader, PropertiesUtil prop) {
        // The default file name is ".htaccess"; a relative path is resolved through the loader's
        // configuration directory, an absolute one is used as given.
        final String file = prop.getProperty("SimpleSecurity.password", ".htaccess");
        File userInfoFile = new File(file);
        if (!userInfoFile.isAbsolute())
            userInfoFile = loader.getConfigFile(file);

        try {
            userInfoFileMan = DynamicPropertiesUtil.createDynamicPropertiesUtil(userInfoFile);
            // Reloads the map when the store reports a change, so edits made to the file outside
            // this class are picked up.
            DynamicPropertiesUtil.Listener listener = new DynamicPropertiesUtil.AbstractListener() {
                public void propertiesChanged(DynamicPropertiesUtil props) {
                    PasswordFileManager.this.load();
                }
            };
            userInfoFileMan.addListener(listener, 60);
        } catch (IOException e) {
            Loggers.WEBSERVER.severe("Error reading password file.");
            // Construction fails outright when the file cannot be read; no empty user list is
            // kept.
            throw new UncheckedIOException("Error reading password file " + userInfoFile, e);
        }
        // Fills the map before the first lookup; until then every user would be unknown.
        load();
    }
}
