/*
 * Builds a server identifier once, when the class loads, from the server.id system property and
 * the local host name; the raw property value, or an empty string, is kept separately as the
 * server index.
 */
package com.melsaro.diagnostics.common.bootstrap;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerId {

    private static final String SERVER_ID;

    private static final String SERVER_INDEX = System.getProperty("server.id", "");

    static {
        SERVER_ID = initializeIdProperty("server.id", "server");
    }

    public static String getId() {
        return SERVER_ID;
    }

    public static String getServerIndex() {
        return SERVER_INDEX;
    }

    /**
     * Without the property the id is the prefix and host name, for example server-myhost. If the
     * host name cannot be resolved it is left empty, giving server- or server-123-.
     */
    protected static String initializeIdProperty(String propertyName, String defaultPrefix) {
        String value = System.getProperty(propertyName);
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException uhe) {
            hostname = "";
        }

        // For -Dserver.id=123 the id becomes "server-123-hostname"
        if (value == null) {
            value = defaultPrefix + "-" + hostname;
        }
        else {
            value = defaultPrefix + "-" + value + "-" + hostname;
        }
        return value;
    }
}
