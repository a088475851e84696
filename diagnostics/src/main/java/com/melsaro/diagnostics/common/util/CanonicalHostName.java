package com.melsaro.diagnostics.common.util;

import java.net.InetAddress;

/**
 * Holds a host name and IP address to be used in place of loopback values.
 */
public class CanonicalHostName {
    public static final String LOOPBACK_ADDRESS = "127.0.0.1";
    public static final String LOOPBACK_ADDRESS_IPv6 = "0:0:0:0:0:0:0:1";
    public static final String LOOPBACK_HOSTNAME = "localhost";

    public final String hostName;
    public final String ipAddress;

    public CanonicalHostName() {
        this(null, null);
    }

    public CanonicalHostName(String host, String address) {
        hostName = host;
        ipAddress = address;
    }

    public String getCanonicalReplacement(String host) {
        if (LOOPBACK_HOSTNAME.equals(host)) {
            // For "localhost" the host name is preferred, falling back to the IP. Both may be null
            // when the no-arg constructor was used.
            return (null == hostName) ? ipAddress : hostName;
        } else if (LOOPBACK_ADDRESS.equals(host) || LOOPBACK_ADDRESS_IPv6.equals(host)) {
            return (null == ipAddress) ? hostName : ipAddress;
        } else {
            // Non-loopback hosts return null, meaning no replacement applies.
            return null;
        }
    }

    /**
     * Returns the canonical host name of the address, falling back to the plain host name
     * when the canonical one starts with "localhost" or is not qualified.
     */
    public static String getCanonicalHostName(InetAddress address) {
        String result = address.getCanonicalHostName();
        // Names with no dot are treated as unqualified and replaced by the plain host name.
        if (result.startsWith("localhost") || result.indexOf('.') < 0) {
            result = address.getHostName();
        }
        return result;
    }
}
