package com.melsaro.diagnostics.common.net.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import mercury.picocontainer.defaults.DefaultPicoContainer;

import org.junit.Test;

public class RemoteMediatorTest {

    @Test
    public void flushSendsTheBufferOverAChannelThatDisconnectCloses() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        try {
            RemoteMediator mediator = new RemoteMediator(new DefaultPicoContainer(), "127.0.0.1", server.getLocalPort());
            mediator.connect();
            mediator.outputBuffer.write(new byte[] {1, 2, 3}, 0, 3);
            mediator.flush();
            assertFalse(mediator.isClosed());
            mediator.disconnect();

            Socket socket = server.accept();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readFully(new byte[in.readInt()]);          // connection segment
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            assertArrayEquals(new byte[] {1, 2, 3}, frame);
            assertTrue(mediator.isClosed());
            socket.close();
        } finally {
            server.close();
        }
    }
}
