package com.melsaro.diagnostics.common.net.discovery;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

// broadcasting services
public final class DiscoveryService {

    private DiscoveryService() {
    }

    /**
     * Setting this system property to true makes initialize() refuse to start the listener.
     */
    private static final boolean DISABLED = Boolean.getBoolean("com.melsaro.opal.common.discovery.disabled");
    /**
     * The UDP port to listen on.
     */
    static final int UDP_PORT = 9596;
    /**
     * The maximum size of the serialized form of my local data
     */
    static final int MAX_UDP_PACKET_SIZE = 1024;
    /**
     * Number of times to send out a request
     */
    static final int UDP_RETRIES = 4;
    /**
     * Logger
     */
    static final Logger LOGGER = LoggerManager.getLogger(DiscoveryService.class);

    /**
     * Command number for discovery requests
     */
    static final int CMD_DISCOVER = 1;

    /**
     * Command number for forwarded discovery requests.
     */
    static final int CMD_FORWARD = 2;

    /**
     * Command number for forwared request target processing.
     */
    static final int CMD_FORWARDED_DISCOVER = 3;

    /**
     * Host service singleton. Null if no service exists.
     */
    private static RequestListener service = null;

    /**
     * Discovers diagnostic components of the specified type on this network.
     *
     * @param type the type of components to discover
     * @return a List of discovered components.  Can be empty, but never null.
     */
    public static List<DiscoveredComponent> discoverComponentsOfType(ComponentType type) {
        // Waits 1000 ms in total, split into fifths.
        return discoverComponentsOfType(type, 1000L);
    }

    /**
     * Discovers diagnostic components of the specified type on this network.
     *
     * @param type    the type of components to discover
     * @param timeout the amount of time to wait for results
     * @return a List of discovered components.  Can be empty, but never null.
     */
    public static List<DiscoveredComponent> discoverComponentsOfType(ComponentType type, long timeout) {
        return discoverComponentsOfType(type, timeout, Integer.MAX_VALUE);
    }

    /**
     * Discovers diagnostic components of the specified type on this network.
     *
     * @param type        the type of components to discover
     * @param timeout     the amount of time to wait for results
     * @param maxToReturn the maximum number of components to return
     * @return a List of discovered components.  Can be empty, but never null.
     */
    private static List<DiscoveredComponent> discoverComponentsOfType(ComponentType type, long timeout, int maxToReturn) {
        ReplyListener rl;
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            rl = new ReplyListener(maxToReturn, socket);
        } catch (IOException e) {
            LOGGER.warning("Could not create ReplyListener: " + e, e);
            return Collections.emptyList();
        }
        rl.open();
        try {
            // Broadcasts to the limited broadcast address, or to the address the
            // discovery.request.address setting names; the sequence number ties replies to
            // this particular request.
            DatagramPacket packet = RequestHandler.getRequestPacket(type, rl.getSequence(), UDP_PORT,
                    InetAddress.getByName(System.getProperty("discovery.request.address", "255.255.255.255")), null);
            // Sends UDP_RETRIES times, sleeping timeout/5 after each send; with 4 retries and 1000
            // ms that is 800 ms, plus a final 200 ms wait in getResults.
            for (int i = 0; i < UDP_RETRIES; i++) {
                socket.send(packet);
                // wait a while between sending them
                // to minimize interference.
                Thread.sleep(timeout / 5L);
            }
        } catch (InterruptedException e) {
            // When interrupted, the remaining wait is skipped and results collected so far are
            // returned.
            timeout = 0;
        } catch (IOException e) {
            LOGGER.warning("Error sending request packet: " + e, e);
        }
        // getResults rejects waits over 30000 ms, so a timeout above 150000 ms throws here.
        List<DiscoveredComponent> l = rl.getResults(timeout / 5L);
        rl.close();
        socket.close();
        return l;
    }

    /**
     * Return the first DiscoveredComponent that describes a component of the specified type.
     *
     * @param type    type of component to return
     * @param timeout time to wait for a component to return
     * @return a DiscoveredComponent or null.
     */
    public static DiscoveredComponent guessComponentOfType(ComponentType type, long timeout) {
        // A max of 1 lets the first valid reply interrupt the wait early.
        List<DiscoveredComponent> l = discoverComponentsOfType(type, timeout, 1);
        if (l.isEmpty()) {
            return null;
        }
        return l.get(0);
    }

    /**
     * Shutdown the DiscoveryService listener Thread if one is running.
     */
    public static synchronized void shutdown() {
        if (null != service) {
            service.close();
            service = null;
        }
    }

    /**
     * Initialize the local DiscoveryService listener.
     * <p>
     *
     * @param type          type of the component being initialized
     * @param version       version string of the component being initialized
     * @param configuration configuration information about this component
     * @return if the DiscoveryService listener was sucessfully initialized
     */
    public static synchronized boolean initialize(ComponentType type, String version, Properties configuration) {
        // Only one listener may exist per VM; later calls return false and leave the existing one
        // running.
        if (DISABLED) {
            LOGGER.warning("Discovery services disabled by property");
            return false;
        }
        if (null != service) {
            LOGGER.warning("Attempt to initialize " + DiscoveryService.class.getName() + " twice");
            return false;
        }
        DiscoveredComponent me = createLocalComponent(type, version, configuration);
        if (me == null) {
            return false;
        }
        // service is assigned before start(), and cleared again if start() fails so that a
        // later call can try once more.
        service = new RequestListener(me);
        try {
            service.start();
        } catch (IOException e) {
            LOGGER.warning("Unable to initialize discovery service: " + e, e);
            service = null;
            return false;
        }
        byte[] serializedForm = me.getSerialized();
        // An oversized form is only warned about; initialization still succeeds.
        if (serializedForm.length > MAX_UDP_PACKET_SIZE) {
            LOGGER.warning("DiscoveryService initialized with too many properties (serialized form is " + serializedForm.length + " bytes): service will be less reliable (UDP is used).");
        }
        return true;
    }

    /**
     * Retrieve an opaque object that will allow the VM to be cleared for class reloading.
     *
     * @return an opaque object that should not be touched
     * @see #unleakService(Object)
     */
    public static synchronized Object leakService() {
        // Clears the singleton without closing it, so the running listener can be handed back
        // through unleakService after classes are reloaded.
        Object o = service;
        service = null;
        return o;
    }

    /**
     * Accept a leaked discovery service.
     *
     * @param o a leaked discovery service
     */
    public static synchronized void unleakService(Object o) {
        // Throws ClassCastException if given anything other than an object returned by
        // leakService.
        service = (RequestListener) o;
    }

    private static DiscoveredComponent createLocalComponent(ComponentType type, String version, Properties configuration) {
        InetAddress localhost;
        try {
            localhost = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            LOGGER.warning(e, e);
            return null;
        }
        return new DiscoveredComponent(type, version, configuration, localhost);
    }

    /**
     * Simple test driver for DiscoveryService
     *
     * @param args arguments, not used
     */
    public static void main(String[] args) {
        List<DiscoveredComponent> l = discoverComponentsOfType(ComponentType.ANY, 500L);
        for (DiscoveredComponent dc : l) {
            System.out.println(dc);
        }
    }

}
