package com.melsaro.infra.channels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.infra.xdr.XDRMemInputStream;
import com.melsaro.infra.xdr.XDRMemOutputStream;
import com.melsaro.infra.xdr.XDRString;
import com.melsaro.infra.xdr.XDRint;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RequestorTest {

    /**
     * A channel server on loopback: reads the connection segment and one framed request, checks the
     * frame length against what follows, and answers with a framed reply.
     */
    @Test
    public void sendFramesHeadersAndBodyAndReturnsTheReply() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<String[]> received = executor.submit(new Callable<String[]>() {
                public String[] call() throws Exception {
                    Socket socket = server.accept();
                    try {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        in.readFully(new byte[in.readInt()]);          // connection segment
                        byte[] frame = new byte[in.readInt()];
                        in.readFully(frame);
                        XDRMemInputStream xdr = new XDRMemInputStream(frame);
                        XDRString strings = new XDRString();
                        XDRint ints = new XDRint();
                        String cs = strings.sdecode(xdr);
                        int wantsReply = ints.sdecode(xdr);
                        String service = strings.sdecode(xdr);
                        byte[] body = new byte[3];
                        xdr.read(body, 0, 3);

                        XDRMemOutputStream reply = new XDRMemOutputStream();
                        ints.sencode(reply, 2);
                        reply.write(new byte[] {'o', 'k'}, 0, 2);
                        OutputStream out = socket.getOutputStream();
                        out.write(reply.getBytes());
                        out.flush();
                        return new String[] {cs, Integer.toString(wantsReply), service, new String(body, "UTF-8")};
                    } finally {
                        socket.close();
                    }
                }
            });

            Requestor requestor = new Requestor("127.0.0.1", server.getLocalPort(), 10000);
            byte[] response = requestor.send("metrics", new byte[] {'a', 'b', 'c'});

            assertArrayEquals(new byte[] {'o', 'k'}, response);
            String[] request = received.get(10, TimeUnit.SECONDS);
            assertTrue(request[0].startsWith("(-server_type=8)"));
            assertEquals("1", request[1]);
            assertEquals("metrics", request[2]);
            assertEquals("abc", request[3]);
        } finally {
            executor.shutdownNow();
            server.close();
        }
    }
}
