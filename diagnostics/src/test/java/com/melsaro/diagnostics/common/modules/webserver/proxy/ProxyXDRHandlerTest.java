package com.melsaro.diagnostics.common.modules.webserver.proxy;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Proxied XDR messages posted over HTTP on loopback to a ProxyXDRHandler.
 */
public class ProxyXDRHandlerTest {

    private Server server;

    @Before
    public void startServer() throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new ProxyXDRHandler(1000));
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void lengthFieldLargerThanTheBodyIsNotAllocatedUpFront() throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + Proxy.PROXY_XDR_PATH);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(con.getOutputStream());
        out.writeByte(ProxyXDRHandler.TYPE_SAY);
        out.writeByte(9); // no such channel type
        out.writeInt(Integer.MAX_VALUE);
        out.write(new byte[] {1, 2, 3});
        out.close();

        DataInputStream in = new DataInputStream(con.getInputStream());
        assertEquals(ProxyXDRHandler.STATUS_RUNTIMEEXCEPTION, in.readByte());
        assertEquals(IllegalArgumentException.class.getName(), in.readUTF());
        assertEquals("invalid XDR channel type: 9", in.readUTF());
        in.close();
    }
}
