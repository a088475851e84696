package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.net.httpProxy.CommandMessage;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.XmlOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import mercury.picocontainer.defaults.DefaultPicoContainer;

import org.apache.commons.lang.SerializationUtils;

import org.junit.Test;

public class CommandDownloaderTest {

    /** The downloader's state after the commanding server answered its poll with the object. */
    private static String stateAfterDownloading(Serializable command) throws Exception {
        final byte[] bytes = SerializationUtils.serialize(command);
        RemoteHttpComponent server = new RemoteHttpComponent("http://127.0.0.1:1/", new DefaultPicoContainer()) {
            public void xmlSerialize(XmlOutput stream) {
            }
            public boolean ping() {
                return false;
            }
            public HttpURLConnection getConnection(String path, String args, boolean prependComponentToPath) throws IOException {
                return new HttpURLConnection(new URL("http://127.0.0.1:1" + path)) {
                    public int getResponseCode() {
                        return 200;
                    }
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(bytes);
                    }
                    public OutputStream getOutputStream() {
                        return new ByteArrayOutputStream();
                    }
                    public void connect() {
                    }
                    public void disconnect() {
                    }
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        };
        ReverseClient.Impl client = new ReverseClient.Impl(new PropertiesUtil(), server, "probe", false, 1, 0);
        CommandDownloader downloader = new CommandDownloader("probe", server, new URL("http://127.0.0.1:1"), false, client);
        Thread thread = new IdentifiableDownloadingThread(downloader);
        thread.start();
        thread.join(20000);
        return downloader.toString();
    }

    @Test
    public void aCommandIsReadAndAClassOfNoCommandIsRefused() throws Exception {
        // the command's query leaves the probe, so it is answered as forbidden without a connection
        CommandMessage command = new CommandMessage("probe", "http://elsewhere.invalid/x", "GET", new byte[0], new HashMap<String, String>());
        assertEquals("RHTTP #" + command.getUniqueId() + " Complete", stateAfterDownloading(command));
        // refused while read, so no command is dispatched (a BigDecimal read would fail the cast and end the thread)
        assertEquals("RHTTP #null Complete", stateAfterDownloading(new BigDecimal("1.5")));
    }
}
