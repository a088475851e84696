/*
 * Authenticates each request from its HTTP Basic credentials or the caller's address, stores the
 * resulting SessionData on the request, and enforces privilege requirements looked up by path.
 * handle first calls getSessionData, which tries a password check and privilege lookup, then a
 * trusted-address admin session, then an admin fallback when security is ignored, and stores any
 * result under SESSION_DATA_KEY. It then finds requirements by the full path, falling back to the
 * first path segment. When authentication is required it calls requirePrivileges, which writes a
 * Basic challenge, an authorization error or a privilege error page. The static helpers read the
 * stored session back, so they see one only after handle has run for that request.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.PasswordManager;
import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.security.UserInfo;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.AuthenticationThrottle;
import com.melsaro.diagnostics.common.modules.webserver.HTMLMessageFactory;
import com.melsaro.diagnostics.common.net.query.SimpleQuerySecurity;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mercury.picocontainer.PicoContainer;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class SimpleSecurityHandler extends AbstractHandler {

	protected final PasswordManager passMan;

    protected final PermissionsManager permissionsManager;

    /**
     * Resource key of the formatted privilege error text; sendForbidden supplies exactly two
     * arguments, the required privileges first and then the held privileges.
     */
    public static final String PRIVILEGE_ERROR_MESSAGE = "privilege.error.message";

    /**
     * Resource key of the unformatted text sent with both 401 challenges and 403 credential
     * rejections.
     */
    private static final String AUTHORIZATION_ERROR_MESSAGE = "authorization.error.message";

    // Request parameter that forces a new challenge instead of an error
    private static final String MAGIC_TRYAGAIN_PARAMETER = "security_tryagain";

    /**
     * Request attribute under which handle stores the SessionData and getSessionData(Request)
     * reads it back.
     */
    public static final String SESSION_DATA_KEY = "Session_Data_Key";

    /**
     * Requirements keyed by the exact pathInContext; the map can be replaced through
     * setPath2SecurityReq, and a null map makes every lookup return the default.
     */
    Map<String, SecurityRequirements> path2SecurityReq = new HashMap<String, SecurityRequirements>();

    /**
     * Requirements keyed by the first non-empty path segment; they are consulted only when the
     * path entry does not require authentication.
     */
    private Map<String, SecurityRequirements> module2SecurityReq = new HashMap<String, SecurityRequirements>();

    /**
     * Read once from "ignore.protection"; when true, requirePrivileges passes every request and
     * getSessionData falls back to an admin session.
     */
    private final boolean ignoreSecurity;
    /**
     * Address strings from "trusted.ipaddresses"; getSessionData compares them by exact string
     * equality with request.getRemoteAddr(), and a non-empty set makes handle build a session even
     * without credentials.
     */
    private final Set<String> trustedIpAddresses = new HashSet<String>();

    public static final String DEFAULT_CLIENT = "Default Client";
    /**
     * Customer id that createUserSession assigns when the customer name equals DEFAULT_CLIENT.
     */
    public static final int DEFAULT_CLIENT_ID = 1;

    /**
     * Customer id given to sessions whose customer name is anything other than DEFAULT_CLIENT.
     */
    public static final int UNSET_CUSTOMER_ID = -1;

    public static final String MERCURY_SYSTEM = "Mercury System";

    /**
     * Consulted by sendAuthorizationError before each 401 challenge and each 403 credential
     * rejection.
     */
    protected final AuthenticationThrottle authenticationThrottle;

    /**
     * Returned whenever no map entry matches: no privileges and no authentication, so unmapped
     * paths are not checked.
     */
    private SecurityRequirements DEFAULT_SECURITY_REQUIREMENTS = new SecurityRequirements(SessionData.NO_PRIV, false);

    public static final String REALM = "AppPulse Trace";
    /**
     * Lets code that holds a SecurityHandlerFactory create this handler; every argument is
     * forwarded unchanged.
     */
    public static class Factory implements SecurityHandlerFactory {

        @Override
        public SimpleSecurityHandler createSecurityHandler(PropertiesUtil properties, boolean requiresAuthentication, int requiredPrivileges, PicoContainer pico, AuthenticationThrottle authenticationThrottle) {
            return new SimpleSecurityHandler(properties, requiresAuthentication, requiredPrivileges, pico, authenticationThrottle);
        }
        
    }

    /**
     * Read once at class load; Boolean.valueOf yields true only for "true" in any case, and true
     * makes blockInternalUser let every request through.
     */
    private static boolean disableSaasCheck = Boolean.valueOf(System.getProperty("disableSaasCheck"));

    public SimpleSecurityHandler(PropertiesUtil properties, boolean requiresAuthentication, int privilegeMask, PicoContainer pico, AuthenticationThrottle authenticationThrottle) {

        this.authenticationThrottle = authenticationThrottle;
        passMan = (PasswordManager) pico.getComponentInstanceOfType(PasswordManager.class);

        permissionsManager =  (PermissionsManager) pico.getComponentInstanceOfType(PermissionsManager.class);

        ignoreSecurity = properties.getProperty("ignore.protection", false);
        if (ignoreSecurity) {
            InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.WEBSERVER, "security disabled").warning("HTTP Authentication and Access is disabled.");
        }

        String ipAddressList = properties.getProperty("trusted.ipaddresses", null);
        if (ipAddressList != null) {
            InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.WEBSERVER, "trusted ipaddresses").warning("Trusting the following IP-addresses:" + ipAddressList);
            // Null tokens are skipped; each remaining token must equal the remote address string
            // exactly to count as trusted.
            String[] ipAddresses = StringHelper.tokenizeString(ipAddressList, ",");
            for (int i = 0; i < ipAddresses.length; i++) {
                if (ipAddresses[i] != null) {
                    trustedIpAddresses.add(ipAddresses[i]);
                }
            }
        }

    }

    /**
     * Builds the session first so later code can read it from the request, then enforces the
     * matching requirement; when access is denied, requirePrivileges has already written the error
     * response and this method returns normally.
     */
    @Override
    public void handle(String pathInContext, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response) throws IOException, ServletException {

            // collect credentials AND complete sessionData object
            Credentials credentials = Credentials.extract(request);

            // getSessionData is skipped when there are no credentials and no trusted addresses, so
            // even with ignore.protection set such a request gets no stored session.
            if (null != credentials || !trustedIpAddresses.isEmpty()) {
                // Every session built here uses DEFAULT_CLIENT and the stand-alone application
                // type, whatever the request path.
                SessionData sessionData = getSessionData(request, credentials, SessionData.ApplicationType.STAND_ALONE, DEFAULT_CLIENT); 
                if (null != sessionData) {
                    request.setAttribute(SESSION_DATA_KEY, sessionData);
                }
            }

        // The request dump is built only when the header logger is enabled at that level.
        if (Loggers.HTTP_HEADERS.isEnabledFor(5)) {
            Loggers.HTTP_HEADERS.debug("--" );
            Loggers.HTTP_HEADERS.debug(request);
            Loggers.HTTP_HEADERS.debug("--");
        }

        // Exact-path lookup comes first; a path without an entry yields the default, which does
        // not require authentication.
        SecurityRequirements requirements = checkSecurityRequirements(pathInContext, path2SecurityReq);

        if(!requirements.isRequiresAuthentication()) {
            String moduleName = null;
            // The first non-empty segment becomes the module name: "/trace/list" splits into "",
            // "trace", "list", so the loop stops at "trace"; "/" splits into an empty array,
            // leaving moduleName null and the lookup at the default.
            for (String segment : pathInContext.split("/")) {
                moduleName = segment;
                if (moduleName != null && !"".equals(moduleName)) {
                    break;
                }
            }

            requirements = checkSecurityRequirements(moduleName, module2SecurityReq);
        }

        // Exceptions from the privilege check are logged and rethrown unchanged, so the server
        // still sees them.
        if (requirements.isRequiresAuthentication()) {      
            try {
                requirePrivileges(requirements.getPrivileges(), request, response);
            } catch (IOException ioe) {
                Loggers.WEBSERVER.severe("IO exception processing HTTP request for " + request + ioe);
                throw ioe;
            }catch (RuntimeException re) {
                Loggers.WEBSERVER.severe("Unhandled exception processing HTTP request for " + request , re); 
                throw re;
            }catch (Error e) { // Log fatal errors too
                Loggers.WEBSERVER.severe("Unhandled error processing HTTP request for " + request , e); 
                throw e;
            }
        }
    }


    /**
     * Returns the entry for key, or the default when the map is null or holds no entry; a key
     * stored with a null value also yields the default.
     */
    private SecurityRequirements checkSecurityRequirements(String key, Map<String, SecurityRequirements> allSecurityRequirements) {
        // we want our default to be defined if needed


        return ((allSecurityRequirements == null)?
                    DEFAULT_SECURITY_REQUIREMENTS
                :
                    (allSecurityRequirements.get(key)==null
                    ?
                        DEFAULT_SECURITY_REQUIREMENTS
                    :
                        allSecurityRequirements.get(key)));
    }

    /**
     * Returns the live map, so changes made through it affect later requests.
     */
    public Map<String, SecurityRequirements> getPath2SecurityReq() {
        return path2SecurityReq;
    }

    public void setPath2SecurityReq(Map<String, SecurityRequirements> path2SecurityReq) {
        this.path2SecurityReq = path2SecurityReq;
    }

    public void setModule2SecurityReq(Map<String, SecurityRequirements> module2SecurityReq) {
        this.module2SecurityReq = module2SecurityReq;
    }

    /**
     * Returns null when handle stored nothing: no credentials and no trusted match, rejected
     * credentials, or handle not yet run for this request.
     */
    public static SessionData getSessionData(Request request) throws IOException {
        Object sd = request.getAttribute(SESSION_DATA_KEY);
        if (sd != null) {
            return (SessionData) sd;
        }

        return null;
    }

    /**
     * Valid credentials give a session carrying the privilege mask the permissions manager
     * computes for customerName; no credentials from a trusted address give an admin session;
     * otherwise null, which becomes an admin session only when security is ignored. Rejected
     * passwords are logged with the client address and probe id.
     */
    protected SessionData getSessionData(Request request, Credentials credentials, SessionData.ApplicationType integratingApp, String customerName
    ) throws IOException {
        SessionData ret = null;

        if (null != credentials) {
            UserInfo userInfo = passMan.validatePassword(credentials.username, credentials.password);

            if (userInfo != null) {
                int privileges = permissionsManager.getPrivilegeMask(customerName, null, null, userInfo);
                ret = createUserSession(customerName, privileges, credentials.username, integratingApp, userInfo.getRoleString());
            } else {
                // log password failures (CWE 287 - Improper Authentication)
                String message = "failed login for user " + credentials.username + " from " + getClientIPAddress(request) + getProbeId(request);
                // 300000 ms is the five minutes quoted in the message text.
                InfrequentLogger.getInfrequentLogger(Loggers.WEBSERVER, message, null, 300000).warning(message + " (only logged every 5m)");
            }
        } else {

            // No credentials: trusted IP addresses get an admin session

            if (!trustedIpAddresses.isEmpty() && trustedIpAddresses.contains(request.getRemoteAddr())) {
                return createUserSession(DEFAULT_CLIENT,UNSET_CUSTOMER_ID,"admin", SessionData.ApplicationType.STAND_ALONE, "");
            }

        }
        // We still failed to create a session...
        // fall back to an admin session only when security is ignored
        if (null == ret && ignoreSecurity) {
            // Reached whenever no session was built, so with security ignored even rejected
            // credentials end in an admin session.
            ret = createUserSession(DEFAULT_CLIENT,UNSET_CUSTOMER_ID,"admin", SessionData.ApplicationType.STAND_ALONE, "");
        }

        return ret;
    }

    /**
     * The customer id depends only on the name: "Default Client" maps to 1, any other name to -1.
     * Locale and time zone are the JVM defaults, not the client's.
     */
    private static SessionData createUserSession(String customer, int privileges, String username, SessionData.ApplicationType integratingApp, String userRoles) {
        int customerId = UNSET_CUSTOMER_ID;
        if(customer.equals(DEFAULT_CLIENT)) customerId = DEFAULT_CLIENT_ID;
        return new SessionData(customer,customerId,false, privileges, username, Locale.getDefault(), TimeZone.getDefault(), integratingApp, userRoles);
    }



    /**
     * With security ignored every check passes without writing a response; otherwise the session
     * handle stored is read and checked.
     */
    public boolean requirePrivileges(int privilegeMask, Request request, HttpServletResponse response ) throws IOException {

        if (ignoreSecurity) {
            return true;
        }
        SessionData sessionData = getSessionData(request);
        return requirePrivileges(sessionData, privilegeMask, request, response);
    }

    /**
     * Returns true only for a session holding privilegeMask; on false an error response has
     * already been written. With no session, a sent Authorization header means the credentials
     * were rejected and yields a 403 authorization error, while no header yields a 401 challenge.
     * A session lacking the privileges gets the privilege error page. In both cases the try-again
     * parameter turns the response into a fresh challenge so the client can resend other
     * credentials.
     */
    public boolean requirePrivileges(SessionData sessionData, int privilegeMask, Request request, HttpServletResponse response
    ) throws IOException {
        boolean ret = true;

        if (null == sessionData) {
            // We should not make public who is admin

            // Resend challenge
            if (null != request.getHeader("Authorization")
                    && request.getParameter(MAGIC_TRYAGAIN_PARAMETER) == null) {
                // Supplied credentials were not valid
                sendAuthorizationError(request, response, javax.servlet.http.HttpServletResponse.SC_FORBIDDEN);
            } else {
                // Supply a challenge to the client
                sendChallenge(request, response);
            }
            ret = false;
        } else if (!sessionData.hasPrivileges(privilegeMask)) {
            if (request.getParameter(MAGIC_TRYAGAIN_PARAMETER) != null) {
                sendChallenge(request, response);
            } else {
                // report the required and the held privileges
                sendForbidden(
                        request,
                        response,
                        SessionData.getPrivilegeStringFromMask(privilegeMask),
                        SessionData.getPrivilegeStringFromMask(sessionData.getPermissions())
                        );
            }
            ret = false;
        }

        return ret;
    }

    /**
     * The header is set before the 401 body is written so the client is asked for Basic
     * credentials in this realm.
     */
    public void sendChallenge(Request request, HttpServletResponse response) throws IOException {
        // Advertise authentication scheme
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
        sendAuthorizationError(request, response, javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * Builds a localized 403 page, choosing the language from the request.
     */
    public static void sendForbidden(
            Request request,
            HttpServletResponse response,
            String missingPrivileges,
            String havePrivileges
            ) throws IOException {

        String language = AbstractWebServerModule.getDefaultLanguageFromRequest(request);
        IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);

        String [] args = new String [2];
        args[0] = missingPrivileges;
        args[1] = havePrivileges;
        String message = resourceManager.getFormattedString(PRIVILEGE_ERROR_MESSAGE, args);
        AbstractWebServerModule.sendHTMLResponse(javax.servlet.http.HttpServletResponse.SC_FORBIDDEN, HTMLMessageFactory.getErrorHTML(message), request, response);
    }

    /**
     * The throttle sees the request before any response is written; the same localized text is
     * used for both 401 and 403.
     */
    private void sendAuthorizationError(Request request, HttpServletResponse response, int responseCode) throws IOException {
        authenticationThrottle.govern(request);

        String language = AbstractWebServerModule.getDefaultLanguageFromRequest(request);
        IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);
        String message = resourceManager.getString(AUTHORIZATION_ERROR_MESSAGE);
        AbstractWebServerModule.sendHTMLResponse(responseCode, HTMLMessageFactory.getErrorHTML(message), request, response);
    }

    /**
     * Wraps a session in a principal; a null session gives null.
     */
    public Principal getUserPrincipal(SessionData sessionData ) throws IOException {

        if (null != sessionData) {
            return new UserPrincipalImpl(sessionData);
        }
        return null;
    }

    /**
     * Checks that the user has the given privileges.
     * If false gets returned, a forbidden message has been sent.
     */
    public static boolean verifyPrivileges(Request request, HttpServletResponse response, String privileges) throws IOException {
        return verifyPrivileges(request, response, new String[]{privileges}, true /* requireAll */);
    }

    /**
     * With requireAll, the first missing privilege sends a 403 naming only that privilege. Without
     * it, the loop stops at the first held privilege, and a 403 listing every missing one is sent
     * only when none is held. Example: {"A","B"} without requireAll and a user holding only B: A
     * is added to missing, B sets inARole, and true is returned.
     */
    public static boolean verifyPrivileges(Request request, HttpServletResponse response, String[] privileges, boolean requireAll ) throws IOException {
        boolean inARole = false;
        StringBuffer missing = null;
        for (int i = 0; i < privileges.length; i++) {
            if (isUserInRole(privileges[i],request)) {
                inARole = true;
                if (!requireAll)
                    break;
            } else {
                if (requireAll) {
                    sendForbidden(request, response, " (" + privileges[i] + ")", getPermissionsFromRequest(request));
                    return false;
                }
                if (missing == null) {
                    missing = new StringBuffer(" (");
                } else
                    missing.append(", ");
                missing.append(privileges[i]);
            }
        }
        if (!inARole) {
            missing.append(")");
            sendForbidden(request, response, missing.toString(), getPermissionsFromRequest(request));
            return false;
        }
        return true;
    }

    /**
     * Converts the role name into a mask and tests it against the session stored on the request.
     */
    public static boolean isUserInRole(String role, Request request) throws IOException {

        int privileges = SessionData.getPrivilegeMaskFromString(role);
        SessionData sessionData = getSessionData(request);

        return sessionData.hasPrivileges(privileges);
    }

    /**
     * Held permissions are known only when the request's principal is a UserPrincipalImpl; any
     * other principal reports "-unknown-".
     */
    private static String getPermissionsFromRequest(Request request) {
        Principal up = request.getUserPrincipal();
        if (up instanceof UserPrincipalImpl)
            return SessionData.getPrivilegeStringFromMask(((UserPrincipalImpl) up).getSessionData().getPermissions());
        else
            return "-unknown-";
    }
    
    /**
     * Returns true to let the request continue and false after writing a 403. Only requests whose
     * Basic username equals the one reserved name are checked against the query security token;
     * any other or absent username passes, and the system property skips the check entirely.
     */
    public static boolean blockInternalUser(Request request, HttpServletResponse response){
        if(disableSaasCheck) return true;

        Credentials credentials = Credentials.extract(request);
        String userName = null;

        if (null != credentials) {
            userName = credentials.getUsername();
        }

        if(userName!=null){
            if (!userName.equals("mercury")) {
                return true; // non mercury users pass
            }
            else {
                if (!SimpleQuerySecurity.isSecure(request, false)) {

                    String message = "Invalid security token for mercury";
                    // 3600000 ms is the hour quoted in the message text.
                    InfrequentLogger.getInfrequentLogger(Loggers.WEBSERVER, "SecurityTokenMismatch", null, 3600000).warning(message + " (only logged every 1h)");

                    try {
                        AbstractWebServerModule.sendHTMLResponse(javax.servlet.http.HttpServletResponse.SC_FORBIDDEN, "Not allowed.", request, response);
                    } catch (Exception e) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public static String getClientIPAddress(Request request){
        // proxy client
        String ipAddress = request.getHeader("X-Forwarded-For");
        if (ipAddress == null || (ipAddress.length() == 0) || ("unknown".equalsIgnoreCase(ipAddress))) {
            ipAddress = request.getHeader("Proxy-Client-IP");
        }
        if (ipAddress == null || (ipAddress.length() == 0) || ("unknown".equalsIgnoreCase(ipAddress))) {
            ipAddress = request.getHeader("WL-Proxy-Client-IP");
        }
        // real client
        if (ipAddress == null || (ipAddress.length() == 0) || ("unknown".equalsIgnoreCase(ipAddress))) {
            ipAddress = request.getRemoteAddr();
        }
        if(ipAddress.contains(",")) ipAddress=ipAddress.substring(0,ipAddress.indexOf(","));

        return ipAddress;
    }

    /**
     * Builds the suffix for failed-login messages. An "oid" parameter contributes the part before
     * its first colon, so "42:7" gives " probe_id is:42"; otherwise the raw "probe_id" parameter
     * is used, and with neither parameter the result is an empty string.
     */
    private String getProbeId(Request request){
        String msg=" probe_id is:";
        String res="";
        String oid = request.getParameter("oid");
        String probe_id =  request.getParameter("probe_id");

        if(oid!=null){
            String splitStr[] = oid.split(":");
            res = msg+splitStr[0];
        }else if(probe_id!=null){
            res = msg+probe_id;
        }
        return res;
    }
}
