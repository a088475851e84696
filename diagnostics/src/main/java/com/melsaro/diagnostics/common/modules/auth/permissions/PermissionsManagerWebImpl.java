/*
 * Answers privilege questions for a user within a customer, a Diagnostics server and a probe
 * group, caching one entry per normalized key. A lookup passes its key through the
 * PermissionsFilter, finds or creates a PermissionsCacheEntry, and lets validate stamp the access
 * time and fill in permissions only when none are held. Running an entry calls back
 * rerunValidation, which downloads fresh permissions while the entry is in use or drops it from
 * cache and scheduler otherwise. Every path that touches the cache runs under this manager's lock.
 */
package com.melsaro.diagnostics.common.modules.auth.permissions;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.auth.AbstractWebCache;
import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.security.UserInfo;
import com.melsaro.diagnostics.common.net.server.IServerLocator;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;

import mercury.picocontainer.PicoContainer;

public class PermissionsManagerWebImpl extends AbstractWebCache implements PermissionsManager {
    protected PicoContainer container;

    public static final String SERVLET_DIR = "webPasswordAuth";
    public static final String SERVLET_NAME = "permissions";
    public static final String USERNAME_PARAM = "username";
    public static final String CUSTOMER_PARAM = "customer";
    public static final String SERVER_PARAM = "server";
    public static final String PROBEGROUP_PARAM = "probegroup";
    public static final String HTTPAUTH_PARAM = "httpAuth";

    PermissionsFilter permissionsFilter;

    synchronized PermissionsSerializedResponse revalidate(PermissionsCacheEntry webBasedPermissions) {
        return null;
    }

    private void applyNewPermissions(PermissionsSerializedResponse permissions, PermissionsCacheEntry webBasedPermissions) {
        // Putting the entry again puts it back in the cache even if it had been removed in the
        // meantime.
        webBasedPermissions.permissions = permissions;
        cache.put(webBasedPermissions.cacheKey, webBasedPermissions);
    }

    synchronized void rerunValidation(PermissionsCacheEntry webBasedPermissions) {
        boolean revalidate = false;

        // With accessTimeout 60000, an entry last accessed 100 seconds ago is refreshed, while one
        // idle for 130 seconds is invalidated.
        if (webBasedPermissions.lastAccessTime + (accessTimeout * 2L) > System.currentTimeMillis()) {
            revalidate = true;
        } else {
            invalidateUser(webBasedPermissions);
        }

        if (revalidate) {
            // go revalidate it
            PermissionsSerializedResponse userInfo = download(webBasedPermissions);
            webBasedPermissions.lastValidateAttempt = System.currentTimeMillis();
            // An authorized reply replaces the permissions. A null reply with
            // ignoreConnectionErrors keeps the old ones. A rejection, or null without that flag,
            // invalidates the entry.
            if (userInfo != null && userInfo.isAuthorized()) {
                applyNewPermissions(userInfo, webBasedPermissions);
            } else if (userInfo == null && ignoreConnectionErrors) {
                Loggers.USER_ADMINISTRATION.warning("RerunValidation (Permissions): Unable to contact commander. Keeping " + webBasedPermissions);
                return;
            } else {
                invalidateUser(webBasedPermissions);
            }
        }
    }

    private void invalidateUser(PermissionsCacheEntry webBasedPermissions) {
        webBasedPermissions.permissions = null;
        scheduler.removeEvent(webBasedPermissions);
        // Unlike the password manager, a mismatch between the removed entry and this one is only
        // logged, not thrown.
        if (cache.remove(webBasedPermissions.cacheKey) != webBasedPermissions)
            Loggers.SECURITY.warning("Invalid cache invalidation for " + webBasedPermissions.cacheKey);
    }

    synchronized PermissionsSerializedResponse validate(PermissionsCacheEntry webBasedPermissions) {
        webBasedPermissions.lastAccessTime = System.currentTimeMillis();
        // Permissions are fetched only when the entry holds none; an entry that already has them
        // is returned without contacting anything.
        if (webBasedPermissions.permissions == null) {
            webBasedPermissions.permissions = revalidate(webBasedPermissions);
        }
        return webBasedPermissions.permissions;
    }

    public PermissionsManagerWebImpl(PropertiesUtil properties, IServerLocator serverLocator, PermissionsFilter permissionsFilter, PicoContainer container) {
        super(properties, serverLocator);
        this.permissionsFilter = permissionsFilter;
        this.container = container;
    }

    @Override
    public synchronized String getPrivilegesString(String customer, String diagServer, String probegroup, UserInfo userInfo) {
        // The filter may rewrite the key, so requests that differ in their raw arguments can share
        // one cache entry.
        PermissionsKey key = permissionsFilter.filterKey(new PermissionsKey(userInfo.getUsername(), customer, probegroup, diagServer));

        PermissionsCacheEntry cachedPerms = (PermissionsCacheEntry) cache.get(key);
        if (cachedPerms == null) {
            cachedPerms = new PermissionsCacheEntry(this, key);
            cache.put(key, cachedPerms);
        }
        PermissionsSerializedResponse perms = validate(cachedPerms);
        // A lookup that yields no permissions gives null here rather than a privilege string.
        if (perms == null) return null;
        return perms.privilegeString;
    }

    @Override
    public int getPrivilegeMask(String customer, String diagServer, String probegroup, UserInfo userInfo) {
        String privileges = getPrivilegesString(customer, diagServer, probegroup, userInfo);
        return SessionData.getPrivilegeMaskFromString(privileges);
    }

    @Override
    public String getPrivilegesString(String user) {
        return getPrivilegesString(null, null, null, new UserInfo(user));
    }

    @Override
    public int getPrivilegeMask(String user) {
        return getPrivilegeMask(null, null, null, new UserInfo(user));
    }

    PermissionsSerializedResponse download(PermissionsCacheEntry cachedUser) {
        return null;
    }

    @Override
    public void setLocalPermission(String user, String permissions, String customerName) {

    }

    /**
     * Unsupported.
     */
    @Override
    public void deleteUser(String user, String customerName) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported.
     */
    @Override
    public String getProperties(String server, String customer, String probegroup) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported.
     */
    @Override
    public void storeProperties(String server, String customer, String probegroup, String properties) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported.
     */
    @Override
    public String[] getAllServers(String customerName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getAllProbeGroupsInServer(String customerName, String serverName) {
        return null;
    }

    /**
     * Unsupported.
     */
    @Override
    public String[] getPrincipals(String customerName, String probeGroup, String serverName) {
        throw new UnsupportedOperationException();
    }
}
