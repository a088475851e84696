package com.melsaro.diagnostics.common.net.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.util.ToolOutput;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A component announces itself through the discovery listener, and a discovery request sent to
 * this machine's loopback address finds it.
 */
public class DiscoveryServiceTest {

    @Before
    public void announce() throws Exception {
        waitForTheDiscoveryPort();
        Properties config = new Properties();
        config.setProperty("port", "2006");
        assertTrue(DiscoveryService.initialize(ComponentType.MEDIATOR, "9.1", config));
    }

    @After
    public void stopAnnouncing() {
        DiscoveryService.shutdown();
    }

    /**
     * Another program on this machine may hold the discovery port for a while. The listener then
     * falls back to a loopback port that requests sent to the discovery port never reach.
     */
    private static void waitForTheDiscoveryPort() throws Exception {
        for (int i = 0; i < 300; i++) {
            try (DatagramSocket probe = new DatagramSocket(DiscoveryService.UDP_PORT, InetAddress.getByName("0.0.0.0"))) {
                return;
            } catch (SocketException e) {
                Thread.sleep(100);
            }
        }
    }

    /** Sends the request the way discoverComponentsOfType does, to loopback instead of broadcast. */
    private static List<DiscoveredComponent> discover(ComponentType type, long wait) throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        ReplyListener replies = new ReplyListener(1, socket);
        replies.open();
        List<DiscoveredComponent> found = Collections.emptyList();
        try {
            DatagramPacket request = RequestHandler.getRequestPacket(type, replies.getSequence(),
                    DiscoveryService.UDP_PORT, InetAddress.getLoopbackAddress(), null);
            for (int i = 0; i < DiscoveryService.UDP_RETRIES && found.isEmpty(); i++) {
                socket.send(request);
                found = replies.getResults(wait);
            }
        } finally {
            replies.close();
            socket.close();
            Thread.interrupted();
        }
        return found;
    }

    @Test(timeout = 30000)
    public void findsTheAnnouncedComponent() throws Exception {
        List<DiscoveredComponent> found = discover(ComponentType.ANY, 1000);

        assertEquals(1, found.size());
        DiscoveredComponent component = found.get(0);
        assertEquals(ComponentType.MEDIATOR, component.getType());
        assertEquals("9.1", component.getVersion());
        assertEquals("2006", component.getProperty("port"));
        assertTrue(component.getAddress().isLoopbackAddress());
    }

    @Test(timeout = 30000)
    public void theToolPrintsTheAnnouncedComponent() throws Throwable {
        System.setProperty("discovery.request.address", "127.0.0.1");
        try {
            String out = ToolOutput.of(() -> DiscoveryService.main(new String[0])).out;
            assertTrue(out, out.contains("Mediator v9.1"));
            assertTrue(out, out.contains("port=2006"));
        } finally {
            System.clearProperty("discovery.request.address");
        }
    }

    @Test(timeout = 30000)
    public void aComponentOfAnotherTypeDoesNotAnswer() throws Exception {
        assertEquals(0, discover(ComponentType.OPAL_SERVER, 100).size());
    }
}
