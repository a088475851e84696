package com.melsaro.diagnostics.common.modules.webserver.proxy;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class XDRChannelPoolTest {

    @Test
    public void tcpChannelIsClosedWhenItsIdleTimeRunsOut() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        XDRChannelPool pool = new XDRChannelPool(100);
        try {
            pool.releaseChannel(pool.getChannel(RemoteXDRProxy.TYPE_TCP, "127.0.0.1", server.getLocalPort()), null);
            Socket socket = server.accept();
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readFully(new byte[in.readInt()]);          // connection segment
            assertEquals(-1, in.read());
            socket.close();
        } finally {
            pool.stop();
            server.close();
        }
    }
}
