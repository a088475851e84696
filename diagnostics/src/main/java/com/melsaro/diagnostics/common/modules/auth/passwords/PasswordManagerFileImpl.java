/*
 * Stores users in a properties file whose key is the user name and whose value holds the crypted
 * password, privileges and roles, mirrored in usernameMap as UserInfo objects. Reads use the map.
 * Writes go through createOrModifyUser or deleteUser, which set the property, save the file and
 * reload the map. A listener registered with an interval argument of 60 also reloads the map when
 * the file changes. Every method touching the map is synchronized on the instance, so a reload
 * never interleaves with a read or a write.
 */
package com.melsaro.diagnostics.common.modules.auth.passwords;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.PasswordManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.security.UserInfo;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.SHA2PasswordEncryptor;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class wraps the reading and writing of a properties file that maps each
 * user name to its crypted password, privileges and roles.
 */
public class PasswordManagerFileImpl extends AbstractModuleObject implements PasswordManager {

    /**
     * The file is the stored data; usernameMap is the parsed copy that load rebuilds.
     */
    private DynamicPropertiesUtil userInfoFileMan;
    private final Map<String, UserInfo> usernameMap = new HashMap<String, UserInfo>();

    /** privileges to assign to new users, if not specified */
    private static final String DEFAULT_PRIVILEGES = "view";

    /**
     * Used only to build the user-administration log messages.
     */
    private final IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

    private static final String LOGGING_KEY = "standalone.log";

    /**
     * Constructor
     * @param loader loader
     * @param prop properties
     */
    public PasswordManagerFileImpl(ModuleLoader loader, PropertiesUtil prop) {

        // Defaults to ".htaccess"; a relative path is resolved through the loader's config files,
        // and an absolute one is used as given.
        String file = prop.getProperty( "SimpleSecurity.password", ".htaccess" );
        File userInfoFile = new File( file );

        if(!userInfoFile.isAbsolute()) {
            userInfoFile = loader.getConfigFile(file);
        }

        // A failure to open the file aborts construction, so no manager exists without a backing
        // file.
        try {
            userInfoFileMan = DynamicPropertiesUtil.createDynamicPropertiesUtil(userInfoFile);

            // reload the users whenever the file changes
            DynamicPropertiesUtil.Listener listener = new DynamicPropertiesUtil.AbstractListener() {
                public void propertiesChanged(DynamicPropertiesUtil props) {
                    PasswordManagerFileImpl.this.load();
                }
            };

            userInfoFileMan.addListener(listener, 60);
        } catch(IOException e) {
            Loggers.SECURITY.severe("Error reading password file.");
            throw new UncheckedIOException("Error reading password file " + userInfoFile, e);
        }

        // Fills the map now; the listener handles later changes to the file.
        load();
    }


    /**
     * Clears and refills the map, one UserInfo per property parsed from its value, so deleted
     * entries disappear too.
     */
    private synchronized void load() {

        usernameMap.clear();

        Properties tmpProperties = userInfoFileMan.getPropertiesForPrefix("");

        for(Object o : tmpProperties.entrySet()) {
            Map.Entry entry = (Map.Entry)o;
            String username = (String)entry.getKey();
            String userinfo = (String)entry.getValue();
            usernameMap.put(username, new UserInfo(username, userinfo));
        }

    }


    /**
     * {@inheritDoc}
     */
    public synchronized Set<String> getUserNames() {
        // Returns a copy so callers can iterate without holding this object's lock.
        return new HashSet<String>(this.usernameMap.keySet());
    }


    /**
     * {@inheritDoc}
     */
    public synchronized String getRoleString(String username) {

        UserInfo userInfo = usernameMap.get(username);

        // Unknown users yield null rather than an exception.
        if(userInfo == null) {
            return null;
        }

        return userInfo.getRoleString();
    }

    public synchronized String getPrivilegesString(String username) {
        UserInfo info = usernameMap.get(username);

        String privileges = null;

        if (null != info) {
            privileges = info.getPrivileges();
        }
        return privileges;
    }


    public synchronized int getPrivilegeMask(String username) {
        String privileges = getPrivilegesString(username);
        return SessionData.getPrivilegeMaskFromString(privileges);
    }




    /**
     * Creates or modifies a user entry in the file; returns whether anything was saved.
     */
    private synchronized boolean createOrModifyUser(String username, String password,
                                                    String privileges, String roles, boolean createUser,
                                                    String currentUserName) throws IOException, UserManagementException {

        // Existence is judged from the file's current property, not from the map.
        String userInfoString = userInfoFileMan.getProperty(username);


        boolean userExists = (userInfoString!=null);

        // Creating an existing user, or modifying a missing one, throws;
        // UserAdminProcessingServlet turns this into "name taken" or "user deleted".
        if(createUser == userExists) {
            throw new UserManagementException();
        }

        // password is required for creating a new user
        if (!userExists && password == null) {
            throw new UserManagementException();
        }

        // at least one field must be specified so it's actually an update
        if (userExists && password == null && privileges == null && roles == null) {
            // With no field to change, the exception is only logged with its stack trace and
            // nothing is written.
            RuntimeException e = new IllegalArgumentException();
            Loggers.SECURITY.severe(e, e);
            return false;
        }

        boolean privilegesChanged;

        // A given value wins; an existing user keeps its stored privileges; a new user with none
        // gets "view".
        String newPrivileges;
        if (privileges != null) {
            newPrivileges = privileges;
            if (createUser) {
                privilegesChanged = true;
            } 
            else {
                privilegesChanged = !newPrivileges.equals(new UserInfo(username, userInfoString).getPrivileges());
            }
        }
        else if(userExists) {
            newPrivileges = new UserInfo(username, userInfoString).getPrivileges();
            privilegesChanged = false;
        } else {
            newPrivileges = DEFAULT_PRIVILEGES;
            privilegesChanged = true;
        }

        String cryptedPassword;

        boolean passwordChanged;
        if (password == null) {
          // A null password is reachable only for existing users, whose stored hash is kept.
          cryptedPassword = new UserInfo(username, userInfoString).getCryptedPassword();
          passwordChanged = false;
        }
        else {
            // The password counts as changed only when the old entry rejects it; re-entering the
            // current password gives false, and if nothing else changed the new salted hash is
            // discarded. New users have no map entry, so they always count as changed.
            cryptedPassword = SHA2PasswordEncryptor.getSaltedCryptPassword(password);
            // the password only counts as changed if it differs from the current one
            passwordChanged = (validatePassword(username, password) == null);
        }
        
        boolean rolesChanged;
        String newRoles;
        if (roles != null) {
          newRoles = roles;
          if (createUser) {
            rolesChanged = true;
          } 
          else {
            rolesChanged = !newRoles.equals(new UserInfo(username, userInfoString).getRoleString());
          }
        }
        else if (userExists) {
          newRoles = new UserInfo(username, userInfoString).getRoleString();
          rolesChanged = false;
        } 
        else {
          // A new user without roles is stored with an empty role field.
          newRoles = "";
          rolesChanged = true;
        }
        
        // if the passed in values are the same as before there is no need to save anything
        if (!privilegesChanged && !passwordChanged && !rolesChanged) {
            return false;
        }

        userInfoString = cryptedPassword + "," + newPrivileges + "," + newRoles;
        userInfoFileMan.setProperty(username, userInfoString);
        userInfoFileMan.save();
        // Reloading at once lets validatePassword and the getters see the write without waiting
        // for the listener.
        load();

        StringBuilder msg = new StringBuilder();
        if (createUser) {
            msg.append(resourceManager.getString("standalone.log.new_user")).append(" ");
        }

        String passwordChangedString = resourceManager.getString("standalone.log.password_changed");
        String privilegesChangedString = resourceManager.getFormattedString("standalone.log.privileges_changed", new String[]{newPrivileges});

        // The last branch covers privilege-only changes and also changes that touched only roles.
        if (passwordChanged && privilegesChanged) {
            msg.append(resourceManager.getFormattedString("standalone.log.message_and", new String[]{username, passwordChangedString, privilegesChangedString, currentUserName}));
        }
        else if (passwordChanged) {
            msg.append(resourceManager.getFormattedString("standalone.log.message", new String[]{username, passwordChangedString, currentUserName}));
        }
        else {
            msg.append(resourceManager.getFormattedString("standalone.log.message", new String[]{username, privilegesChangedString, currentUserName}));
        }

        log(msg.toString());

        // Role changes get their own log line after the main message.
        if( rolesChanged ) {
          msg.setLength(0);
          msg.append(resourceManager.getFormattedString("standalone.log.role_changed", new String[]{username, newRoles, currentUserName}));
          log( msg.toString() );
        }

        return true;

    }




    /**
     * {@inheritDoc}
     */
    public synchronized boolean modifyUser(String userName, String password, String privileges, String roles,
                                           String currentUserName)
            throws IOException, UserManagementException {
        return createOrModifyUser(userName, password, privileges, roles, false, currentUserName);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void createUser(String userName, String password, String privileges, String roles, String currentUserName)
            throws IOException, UserManagementException {
        createOrModifyUser(userName, password, privileges, roles, true, currentUserName);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void deleteUser(String username, String currentUserName, String customerName) throws IOException {

        // Only the "Default Client" customer can be served by this file-based store.
        if(!"Default Client".equals(customerName)) {
            throw new UnsupportedOperationException();
        }

        // Removing an unknown user returns null, so nothing is saved or logged.
        if (null != userInfoFileMan.remove(username)) {
            userInfoFileMan.save();
            load();
            log(resourceManager.getFormattedString("standalone.log.delete_user", new String[]{username, currentUserName}));
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized UserInfo validatePassword(String username, String password) {

        // Checks against the cached map, so file edits count only after a reload.
        UserInfo info = usernameMap.get(username);

        if ( (null != info)&& info.isValidPassword(password) ) {
            return info;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean implementsSimplePermissionModel() {
        // True makes UserAdminProcessingServlet skip setting local permissions for this manager.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAuthoritative() {
        return true;
    }
    

    /**
     * Null tells UserAdminServlet the admin page may be served locally.
     */
    public String getRemoteLocation() {
        return null;
    }

    //
    // Internal utility methods
    //

    private synchronized void log(String message) {
        Loggers.USER_ADMINISTRATION.info(message);
    }

}
