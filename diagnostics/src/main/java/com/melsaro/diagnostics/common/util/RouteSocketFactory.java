/*
 * Creates client sockets bound to a local interface chosen per remote host. The route table is
 * parsed once from comma-separated remoteHost=localInterface entries; createSocket looks the
 * target up by the given name, then by its resolved host name, and hosts without an entry get a
 * socket with no chosen local address.
 */
package com.melsaro.diagnostics.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class RouteSocketFactory implements ISocketFactory {

    /**
     * Kept exactly as given, null or blank included, for getRouteTableProperty.
     */
    protected String routeTableProperty = null;

    /**
     * The table holds mappings from remote host and local interface. 
     * Keys are remote hosts names.
     * Values are local interface addresses.
     **/
    protected HashMap<String, InetAddress> routeTable;
    
    public RouteSocketFactory() {
        // The cast selects the String constructor; a bare null would be ambiguous with the
        // PropertiesUtil one.
        this((String) null);
    }

    public RouteSocketFactory(PropertiesUtil properties) {
        this(properties.getProperty("socket_factory.route_table"));
    }

    // rtp is a comma separated list of remoteHost=localInterface entries
    public RouteSocketFactory(String rtp) {
        routeTableProperty = rtp;
        routeTable = new HashMap<String, InetAddress>();
        if (rtp != null && !rtp.trim().equals("")) {
            StringTokenizer mappings = new StringTokenizer(rtp, ",");
            while (mappings.hasMoreElements()) {
                String mapping = (String) mappings.nextElement();
                StringTokenizer map = new StringTokenizer(mapping, "=");
                String remoteHostName = null;
                InetAddress localInterface = null;

                try {
                    if (map.hasMoreElements()) {
                        remoteHostName = ((String) map.nextElement()).trim();
                    }
                    if (map.hasMoreElements()) {
                        String localInterfaceName = ((String) map.nextElement()).trim();
                        localInterface = InetAddress.getByName(localInterfaceName);
                    }
                    if (remoteHostName != null && localInterface != null) {
                        routeTable.put(remoteHostName, localInterface);
                    }
                } catch (UnknownHostException uhe) {
                    // todo: log an error
                }
            }
        }
    }

    protected String getRouteTableProperty() {
        return routeTableProperty;
    }

    public Socket createSocket(String host, int port) throws IOException {
        InetAddress routeAddress = null;
        // DNS is consulted only when routes exist, so an empty table never resolves the host here.
        if (!routeTable.isEmpty()) {
            routeAddress = routeTable.get(host);
            if (routeAddress == null) {
                // May throw UnknownHostException when host cannot be resolved.
                routeAddress = routeTable.get(InetAddress.getByName(host).getHostName());
            }
        }
        if (routeAddress == null) {
            return new Socket(host, port);
        } else {
            // Local port 0 lets the system pick any free port while binding to the routed
            // interface.
            return new Socket(host, port, routeAddress, 0);
        }
    }

    public Socket createSocket(InetAddress inetAddress, int port)
            throws IOException {
        // Converted to a host name so the same name-keyed table applies.
        return createSocket(inetAddress.getHostName(), port);
    }
}
