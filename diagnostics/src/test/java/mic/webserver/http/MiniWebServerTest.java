package mic.webserver.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MiniWebServerTest {

    private MiniWebServer server;
    private File logDir;

    @Before
    public void keepLogInTemporaryDirectory() throws Exception {
        logDir = Files.createTempDirectory("webserver").toFile();
        System.setProperty("mercury.log.dir", logDir.getPath());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("mercury.log.dir");
        File[] logs = logDir.listFiles();
        for (int i = 0; logs != null && i < logs.length; i++) {
            logs[i].delete();
        }
        logDir.delete();
    }

    @Test
    public void answersThePingRequest() throws Exception {
        server = new MiniWebServer(freePort(), "/");

        String response = exchange("GET /?id=201 HTTP/1.0\r\n\r\n");

        assertEquals("HTTP/1.0 200 OK\r\n\r\n", response);
    }

    @Test
    public void getHandsTheDecodedQueryToTheHandler() throws Exception {
        server = new MiniWebServer(freePort(), "/", new NetDataHandler() {
            public byte[] retrieveResponseData(Properties props) {
                return props.getProperty("name").getBytes();
            }

            public byte[] postRequestData(Properties props, byte[] source) {
                return source;
            }
        });

        String response = exchange("GET /data?id=11&type=0&name=a%20b+c HTTP/1.0\r\nHost: x\r\n\r\n");

        assertEquals("HTTP/1.0 200 OK\r\nContent-Length: 5\r\nContent-Type: text/html\r\n\r\na b c", response);
    }

    @Test
    public void getWithoutTypeParameterIsAnsweredAsText() throws Exception {
        server = new MiniWebServer(freePort(), "/", new NetDataHandler() {
            public byte[] retrieveResponseData(Properties props) {
                return props.getProperty("name").getBytes();
            }

            public byte[] postRequestData(Properties props, byte[] source) {
                return source;
            }
        });

        String response = exchange("GET /data?id=11&name=abc HTTP/1.0\r\n\r\n");

        assertEquals("HTTP/1.0 200 OK\r\nContent-Length: 3\r\nContent-Type: text/html\r\n\r\nabc", response);
    }

    @Test
    public void requestWithoutQueryIsAnsweredWith400() throws Exception {
        server = new MiniWebServer(freePort(), "/");

        String response = exchange("GET /index.html HTTP/1.0\r\n\r\n");

        assertEquals("HTTP/1.0 400 ", response.substring(0, 13));
    }

    private String exchange(String request) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
        try {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes("US-ASCII"));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                response.write(buffer, 0, n);
            }
            return response.toString("US-ASCII");
        } finally {
            socket.close();
        }
    }

    private static int freePort() throws Exception {
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            return probe.getLocalPort();
        } finally {
            probe.close();
        }
    }
}
