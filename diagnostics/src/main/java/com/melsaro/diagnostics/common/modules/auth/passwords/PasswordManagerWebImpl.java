/*
 * Checks usernames and passwords against a remote server and caches each user's last accepted
 * password and response so that repeat logins can be answered locally. The public validatePassword
 * finds or creates a PasswordCacheEntry. The package-level validatePassword then tries the cached
 * match before falling back to revalidateUser, which calls the server through downloadUserInfo at
 * most once per minTimeBetweenValidationAttempts. An accepted entry is put back in the cache and
 * handed to the scheduler, and rerunValidation later refreshes it or evicts it once it has sat
 * idle too long. Every method that reads or writes the cache is synchronized on this manager.
 */
package com.melsaro.diagnostics.common.modules.auth.passwords;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.auth.AbstractWebCache;
import com.melsaro.diagnostics.common.modules.security.PasswordManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.security.UserInfo;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.net.server.IServerLocator;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Set;

import mercury.picocontainer.PicoContainer;

import org.eclipse.jetty.util.security.B64Code;

public class PasswordManagerWebImpl extends AbstractWebCache implements PasswordManager {
    protected PicoContainer container;

    /**
     * SERVLET_DIR and SERVLET_NAME form the request path /webPasswordAuth/verify, and the two
     * parameter names are the query keys for username and password.
     */
    public static final String SERVLET_DIR = "webPasswordAuth";
    public static final String SERVLET_NAME = "verify";
    public static final String USERNAME_PARAM = "u";
    public static final String PASSWORD_PARAM = "p";

    /**
     * The access time is stamped first so that rerunValidation counts this call as use. With no
     * cached response the call goes straight to the server; otherwise a cached match wins, and
     * only a mismatch costs a round trip.
     */
    synchronized boolean validatePassword(String password, PasswordCacheEntry webBasedPasswordClientUser) {
        webBasedPasswordClientUser.lastAccessTime = System.currentTimeMillis();
        if (webBasedPasswordClientUser.passwordResponse == null) {
            return revalidateUser(password, webBasedPasswordClientUser);
        }
        return webBasedPasswordClientUser.passwordMatches(password) || revalidateUser(password, webBasedPasswordClientUser);
    }

    synchronized boolean revalidateUser(String password, PasswordCacheEntry webBasedPasswordClientUser) {
        webBasedPasswordClientUser.lastAccessTime = System.currentTimeMillis();
        // Throttle: with minTimeBetweenValidationAttempts of 10000 and a last attempt at 50000, a
        // call at 55000 skips the server and returns false even for a correct password, while one
        // at 60001 proceeds. The attempt is recorded before the download, so a failing server is
        // throttled too.
        if (webBasedPasswordClientUser.lastValidateAttempt + minTimeBetweenValidationAttempts < System.currentTimeMillis()) {
            webBasedPasswordClientUser.lastValidateAttempt = System.currentTimeMillis();
            PasswordSerializedResponse passwordResponse = downloadUserInfo(password, webBasedPasswordClientUser);
            if (passwordResponse != null && passwordResponse.isAuthorized()) {
                webBasedPasswordClientUser.password = password;
                webBasedPasswordClientUser.passwordResponse = passwordResponse;
                // The delay is in seconds: an accessTimeout of 300000 ms schedules the entry 300
                // seconds out. Putting the entry again keeps the cache pointing at it.
                scheduler.addEvent(webBasedPasswordClientUser, (int) (accessTimeout / 1000L));
                cache.put(webBasedPasswordClientUser.username, webBasedPasswordClientUser);
                return true;
            }
            // unable to contact the server: keep a previously validated user
            else if (passwordResponse == null && ignoreConnectionErrors) {
                Loggers.USER_ADMINISTRATION.warning("Revalidate: Unable to contact commander. Keeping " + webBasedPasswordClientUser.username);
                // While the server is unreachable, only a password equal to the one last accepted
                // gets through; a new or different password fails.
                if (webBasedPasswordClientUser.password != null && webBasedPasswordClientUser.password.equals(password)) {
                    scheduler.addEvent(webBasedPasswordClientUser, (int) (accessTimeout / 1000L));
                    cache.put(webBasedPasswordClientUser.username, webBasedPasswordClientUser);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Throws IllegalStateException if the entry holds no accepted password, or if, on eviction,
     * the cache held a different entry under its username.
     */
    synchronized void rerunValidation(PasswordCacheEntry webBasedPasswordClientUser) {
        String revalidatePassword = null;

        if (webBasedPasswordClientUser.password == null) {
            throw new IllegalStateException();
        }

        // The entry is kept if it was accessed within two access timeouts. With accessTimeout
        // 60000 and a last access at 0, a run at 119999 revalidates, while one at 120000 evicts.
        if (webBasedPasswordClientUser.lastAccessTime + (accessTimeout * 2L) > System.currentTimeMillis()) {
            revalidatePassword = webBasedPasswordClientUser.password;
        } else {
            scheduler.removeEvent(webBasedPasswordClientUser);
            if (cache.remove(webBasedPasswordClientUser.username) != webBasedPasswordClientUser) throw new IllegalStateException();
        }

        if (revalidatePassword != null) {
            // go revalidate it
            PasswordSerializedResponse passwordResponse = downloadUserInfo(revalidatePassword, webBasedPasswordClientUser);
            webBasedPasswordClientUser.lastValidateAttempt = System.currentTimeMillis();
            // A rejection, or an unreachable server without ignoreConnectionErrors, clears the
            // accepted password and response and unschedules the entry but leaves it cached. The
            // next login therefore goes to the server, subject to the throttle.
            if (passwordResponse == null || !passwordResponse.isAuthorized()) {
                if (passwordResponse == null && ignoreConnectionErrors) {
                    Loggers.USER_ADMINISTRATION.warning("RerunValidation: Unable to contact commander. Keeping " + webBasedPasswordClientUser.username);
                    return;
                }
                webBasedPasswordClientUser.passwordResponse = null;
                webBasedPasswordClientUser.password = null;
                scheduler.removeEvent(webBasedPasswordClientUser);
            }
        }
    }

    public PasswordManagerWebImpl(PropertiesUtil properties, IServerLocator serverLocator, PicoContainer container) {
        super(properties, serverLocator);
        this.container = container;
    }

    /**
     * Listing and editing users are not offered by this manager; these calls throw
     * UnsupportedOperationException.
     */
    @Override
    public Set<String> getUserNames() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getRoleString(String username) {
        throw new UnsupportedOperationException();
    }

    /**
     * Requires an earlier validatePassword for this username, since that is what creates the cache
     * entry, even when the check fails; otherwise this throws IllegalStateException.
     */
    public synchronized String getPrivilegesString(String username) {
        PasswordCacheEntry ui = (PasswordCacheEntry) cache.get(username);
        if (ui == null) {
            throw new IllegalStateException("getPrivilegesString called before verifyPassword!");
        }
        return ui.getPrivilegesString();
    }

    public int getPrivilegeMask(String username) {
        String privileges = getPrivilegesString(username);
        return SessionData.getPrivilegeMaskFromString(privileges);
    }

    @Override
    public boolean modifyUser(String userName, String password, String privileges, String roles, String currentUserName) throws IOException, UserManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createUser(String userName, String password, String privileges, String roles, String currentUserName) throws IOException, UserManagementException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteUser(String username, String currentUserName, String customerName) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean implementsSimplePermissionModel() {
        return false;
    }

    @Override
    public boolean isAuthoritative() {
        return false;
    }

    /**
     * Reports the server's base URL, or the text Not Connected when getBaseURL throws
     * NotConnectedException.
     */
    @Override
    public String getRemoteLocation() {
        try {
            return getBaseURL().toString();
        } catch (NotConnectedException e) {
            return "Not Connected";
        }
    }

    @Override
    public synchronized UserInfo validatePassword(String username, String password) {
        PasswordCacheEntry cachedUser = (PasswordCacheEntry) cache.get(username);
        // A new entry is cached before the check, so it remains in the cache, holding no accepted
        // password, even if validation fails.
        if (cachedUser == null) {
            cachedUser = new PasswordCacheEntry(this, username);
            cache.put(username, cachedUser);
        }
        boolean passwordValid = validatePassword(password, cachedUser);
        // A failed check returns null rather than a UserInfo.
        UserInfo userInfo = null;
        if (passwordValid) {
            // Privileges and roles are joined with a comma only when both are present: read,write
            // and admin give read,write,admin; roles alone give admin; neither gives an empty
            // string.
            String privilegesAndRoles = "";
            if (cachedUser.getPrivilegesString() != null) {
                privilegesAndRoles += cachedUser.getPrivilegesString();
            }
            if (cachedUser.getRoleString() != null) {
                if (privilegesAndRoles.length() > 0) {
                    privilegesAndRoles += ",";
                }
                privilegesAndRoles += cachedUser.getRoleString();
            }
            userInfo = new UserInfo(cachedUser.username, cachedUser.password, privilegesAndRoles);
        }
        return userInfo;
    }

    /**
     * Returns null when either argument is null or when the request fails in any way. That
     * includes a reply of the wrong type, because the cast sits inside the try. Callers read null
     * as an unreachable server, as distinct from an unauthorized response.
     */
    PasswordSerializedResponse downloadUserInfo(String password, PasswordCacheEntry cachedUser) {

        if (password != null && cachedUser != null) {
            try {
                final String path = "/" + SERVLET_DIR + "/" + SERVLET_NAME;
                // The username is URL-encoded, so a b becomes u=a+b. The password is
                // Base64-encoded and then URL-encoded so that it survives as a query value.
                String args = USERNAME_PARAM + "=" + URLEncoder.encode(cachedUser.username)
                        + "&" + PASSWORD_PARAM + "="
                        + URLEncoder.encode(B64Code.encode(password));
                RemoteHttpComponent remote = serverLocator.getServer();
                return (PasswordSerializedResponse) remote.sendDirectUrlRequest(path, args);
            }
            catch (Exception e) {
                Loggers.USER_ADMINISTRATION.warning("Failing authentication for " + cachedUser.username + " due to: " + e, e);
            }
        }
        return null;
    }
}
