/*
 * Deploys each web application found in the install directory's webapps folder into the server,
 * each in its own context guarded by the session-based security handler. setupHandlers builds one
 * security handler, one Authenticator and one realm. For each entry from getApps it then creates a
 * WebApplicationContext, sets the key as its context path, stores the module loader as an
 * attribute, and attaches the shared realm and authenticator. ensureValidContext and getHandlers
 * throw, so any call through the inherited handler-map path fails.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.handlers.UserPrincipalImpl;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.UserPrincipal;
import org.mortbay.http.UserRealm;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.WebApplicationContext;

public class WebAppModule extends AbstractWebServerModule {

    /**
     * Attribute name under which setupHandlers stores the module loader in every web application
     * context it creates.
     */
    public static final String PICO_SERVLET_CONTEXT_NAME = "pico";
    private final ModuleLoader loader;

    public String getComponentName() {
        return null;
    }
    /**
     * This module asks for no authentication or privileges itself; access checks for the deployed
     * apps run in the Authenticator instead.
     */
    protected boolean requiresAuthentication() {
        return false;
    }
    protected int requiredPrivileges() {
        return 0;
    }

    protected void setupHandlers(JettyWebServer module, Server webserver) {
        final PropertiesUtil properties = module.getModuleProperties();
        // The handler goes into the inherited field because the Authenticator reads it on every
        // request, so setupHandlers must run before any request reaches these contexts.
        securityHandler = AbstractWebServerModule.getSecurityHandler(loader, properties, false, 0);
        final Authenticator authenticator = new Authenticator();
        // Realm shared by all contexts: it supplies a name and accepts disassociate, while
        // authenticate, pushRole, popRole and logout throw UnsupportedOperationException, so
        // credential checks rest on the Authenticator.
        final UserRealm realm = new UserRealm() {
            private final void init(WebAppModule module) {
            }
            {
                init(WebAppModule.this);
            }
            public String getName() {
                return "Mercury Diagnostics";
            }
            public UserPrincipal authenticate(String username, Object password, HttpRequest request) {
                throw new UnsupportedOperationException();
            }
            public void disassociate(UserPrincipal user) { }
            public UserPrincipal pushRole(UserPrincipal user, String role) {
                throw new UnsupportedOperationException();
            }
            public UserPrincipal popRole(UserPrincipal user) {
                throw new UnsupportedOperationException();
            }
            public void logout(UserPrincipal user) {
                throw new UnsupportedOperationException();
            }
        };
        // Each entry maps a context path (key) to a file system location (value); an empty map
        // adds no contexts at all.
        Iterator apps = getApps(properties).entrySet().iterator();
        while(apps.hasNext()) {
            Map.Entry entry = (Map.Entry) apps.next();
            // Example: webapps/console.war yields key console and the WAR's absolute path, so that
            // archive is served with context path console.
            WebApplicationContext context = new WebApplicationContext((String) entry.getValue());
            ((HttpContext) context).setContextPath((String) entry.getKey());
            context.setAttribute(PICO_SERVLET_CONTEXT_NAME, loader);
            ((HttpContext) context).setRealm(realm);
            ((HttpContext) context).setAuthenticator(authenticator);
            ((HttpServer) webserver).addContext(context);
        }
    }
    
    /**
     * In a development build this prefers installDir/../webapps and falls back to
     * installDir/webapps when that is absent; otherwise it uses installDir/webapps. A subdirectory
     * counts only if it holds a WEB-INF directory and is keyed by its name, a file only if its
     * last extension is .war. Other entries are skipped, and a missing folder gives an empty map.
     */
    private Map getApps(final PropertiesUtil properties) {
        File webAppDir = null;
        if(Version.isDevelopmentVersion()) {
            webAppDir = new File(loader.getInstallDir(), "../webapps");
            if(!webAppDir.exists()) {
                webAppDir = new File(loader.getInstallDir(), "webapps");
            }
        } else {
            webAppDir = new File(loader.getInstallDir(), "webapps");
        }
        Map ret = new HashMap();
        if(webAppDir.exists()) {
            File[] apps = webAppDir.listFiles();
            for(int i = 0; i < apps.length; i++) {
                File app = apps[i];
                if(app.isDirectory()) {
                    if(new File(app, "WEB-INF").isDirectory()) {
                        ret.put(app.getName(), app.getAbsolutePath());
                    }
                } else {
                    String name = app.getName();
                    int dotIdx = name.lastIndexOf('.');
                    // The last dot is used, so app.v2.war gives key app.v2; a name with no dot
                    // gives -1 and is skipped, and the comparison is case-sensitive, so app.WAR is
                    // skipped too.
                    if(-1 != dotIdx && ".war".equals(name.substring(dotIdx))) {
                        ret.put(name.substring(0, dotIdx), app.getAbsolutePath());
                    }
                }
            }
            return ret;
        } else {
            return ret;
        }
    }
    
    /**
     * A missing Accept-Language header passes null to the shared parser.
     */
    public static String getDefaultLanguageFromRequest(HttpServletRequest request) {
        String languages = request.getHeader("Accept-Language");
        return AbstractWebServerModule.extractDefaultLanguage(languages);
    }
    
    /**
     * Both overrides throw IllegalStateException, so the base class's handler-map setup cannot run
     * for this module.
     */
    protected void ensureValidContext(Server webserver) {
        throw new IllegalStateException("overriden to prevent accidental usage");
    }

    protected Map getHandlers() {
        throw new IllegalStateException("overriden to prevent accidental usage");
    }

    public WebAppModule(final ModuleLoader loader) {
        this.loader = loader;
    }
    
    /**
     * Ties each request to the session kept by the shared security handler rather than to the
     * realm.
     */
    private class Authenticator implements SecurityConstraint.Authenticator {
        /**
         * Without session data a challenge is sent and null is returned. If the session passes
         * requirePrivileges with mask 0, the request is tagged with a UserPrincipalImpl and the
         * session's user name. If the check fails, null is returned and any response comes from
         * requirePrivileges.
         */
        public UserPrincipal authenticated(final UserRealm realm, final String pathInContext, final HttpRequest request, final HttpResponse response) throws IOException {
            UserPrincipal principal = null;
            final SessionData sessionData = securityHandler.getSessionData(request);
            if(null == sessionData) {
                securityHandler.sendChallenge(request, response);
            } else if(securityHandler.requirePrivileges(sessionData, 0, request, response)) {
                principal = new UserPrincipalImpl(sessionData);
                request.setUserPrincipal(principal);
                request.setAuthUser(sessionData.getUserName());
            }
            return principal;
        }
        /**
         * Reports the security handler's class name as the auth method.
         */
        public String getAuthMethod() {
            return securityHandler.getClass().getName();
        }
    }

}
