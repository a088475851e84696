package com.melsaro.diagnostics.common.modules;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.util.LocalHostNameProvider;
import com.melsaro.diagnostics.common.util.LocalHostNameResolver;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * The name and address this host reports, resolved once on first use through a
 * LocalHostNameProvider. A name or address set in the properties wins over the lookup.
 * <ul>
 * <li>registered_hostname - the host name to report</li>
 * <li>registered_ipaddress - the IP address to report</li>
 * </ul>
 */
public class LocalHost extends AbstractModuleObject {

    public static final String HOST_NAME_PROPERTY = HostNameResolver.HOST_NAME_PROPERTY;
    public static final String IP_ADDRESS_PROPERTY = "registered_ipaddress";

    private final LocalHostNameProvider provider;
    private final String configuredHostName;
    private final String configuredIPAddress;

    private boolean hostNameResolved;
    private String hostName;
    private boolean trueHostNameResolved;
    private String trueHostName;
    private boolean ipAddressResolved;
    private String ipAddress;

    public LocalHost(PropertiesUtil props) {
        this(props, new LocalHostNameResolver());
    }

    public LocalHost(PropertiesUtil props, LocalHostNameProvider provider) {
        this.provider = provider;
        this.configuredHostName = props.getProperty(HOST_NAME_PROPERTY, null);
        this.configuredIPAddress = props.getProperty(IP_ADDRESS_PROPERTY, null);
    }

    /**
     * @return the host name to report (the configured one, else the looked up one), or null when
     * it cannot be resolved; the first call waits for the lookup
     */
    public synchronized String getHostNameAndWait() {
        if (!hostNameResolved) {
            hostName = provider.provideHostName(configuredHostName);
            hostNameResolved = true;
        }
        return hostName;
    }

    /**
     * @return the looked up name of this host, whatever name is configured
     */
    public synchronized String getTrueHostName() {
        if (!trueHostNameResolved) {
            trueHostName = provider.provideHostName(null);
            trueHostNameResolved = true;
        }
        return trueHostName;
    }

    /**
     * @return the IP address to report (the configured one, else the first non-loopback address)
     */
    public synchronized String getIPAddress() {
        if (!ipAddressResolved) {
            ipAddress = provider.provideIPAddress(configuredIPAddress);
            ipAddressResolved = true;
        }
        return ipAddress;
    }
}
