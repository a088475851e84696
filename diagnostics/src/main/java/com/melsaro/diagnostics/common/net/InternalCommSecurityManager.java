package com.melsaro.diagnostics.common.net;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Holds the credentials a component presents to other Diagnostics components (HTTP basic
 * authorization of the internal user). Registered in the container; the most recently created
 * manager also supplies the value for callers that have no container at hand.
 * <ul>
 * <li>internal.comm.user - the internal user name (default "mercury")</li>
 * <li>internal.comm.password - its password</li>
 * </ul>
 */
public class InternalCommSecurityManager {

    /** A user name and password, and the Authorization header value made from them. */
    public static class AuthorizationPair {
        private final String user;
        private final String password;

        public AuthorizationPair(String user, String password) {
            this.user = user;
            this.password = password;
        }

        public String getUser() {
            return user;
        }

        /** @return the value of the HTTP Authorization header */
        public String getAuthorizationValue() {
            return "Basic " + getEncodedCredentials(user, password);
        }
    }

    private static volatile AuthorizationPair dynamicPair;

    private final AuthorizationPair authorizationPair;

    public InternalCommSecurityManager(PropertiesUtil props) {
        authorizationPair = new AuthorizationPair(props.getProperty("internal.comm.user", "mercury"),
                                                  props.getProperty("internal.comm.password", ""));
        dynamicPair = authorizationPair;
    }

    public AuthorizationPair getAuthorizationPair() {
        return authorizationPair;
    }

    /** Adds the Authorization header to a connection that is not yet connected. */
    public void authorize(URLConnection connection) {
        connection.setRequestProperty("Authorization", authorizationPair.getAuthorizationValue());
    }

    /**
     * @return the Authorization header value of the current manager, or null when none was created
     */
    public static String getDynamicAuthorizationValue() {
        AuthorizationPair pair = dynamicPair;
        return pair == null ? null : pair.getAuthorizationValue();
    }

    /** @return "user:password" in base 64, as HTTP basic authorization sends it */
    public static String getEncodedCredentials(String user, String password) {
        return Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
