package com.melsaro.diagnostics.probeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the probe aggregator as its own process from a copy of the install directory
 * (dist/probeaggregator), the way the start command does, on free loopback ports, and stops it
 * through its shutdown handler.
 */
public class ProbeServiceTest {

    private static final long START_TIMEOUT_MILLIS = 120 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process process;

    private final BlockingQueue<String> output = new LinkedBlockingQueue<String>();

    private final StringBuffer transcript = new StringBuffer();

    @After
    public void stopProcess() throws InterruptedException {
        if (null != process && process.isAlive()) {
            process.destroyForcibly();
            process.waitFor(20, TimeUnit.SECONDS);
        }
    }

    @Test
    public void startsListensAnswersTimeQueryAndShutsDown() throws Exception {
        File installDir = ProbeAggregatorProcess.copyInstallDir(tmp.getRoot());
        int eventPort = ProbeAggregatorProcess.freePort();
        int webPort = ProbeAggregatorProcess.freePort();
        start(installDir, eventPort, webPort);

        String startupLine = waitForLine("Probe Aggregator PA-test version 1.0.0 started");
        assertNotNull("no startup message; output was:\n" + transcript, startupLine);
        assertTrue("event port " + eventPort + " not listening; output was:\n" + transcript, waitUntilListening(eventPort));
        assertTrue("web port " + webPort + " not listening; output was:\n" + transcript, waitUntilListening(webPort));

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/supermediator/TimeQuery?ts="
                + System.currentTimeMillis()).openConnection();
        assertEquals(200, c.getResponseCode());
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        assertEquals("0=0", in.readLine());
        in.close();

        // the welcome page is open and carries the name plate; secured pages are refused without
        // credentials and served to the user of the shipped etc/.htaccess
        HttpURLConnection welcome = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/").openConnection();
        assertEquals(200, welcome.getResponseCode());
        String welcomePage = new String(welcome.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(welcomePage, welcomePage.contains("PA-test version 1.0.0") && !welcomePage.contains("null"));
        for (String page : new String[] {"/monitor/", "/status/"}) {
            URL secured = new URL("http://127.0.0.1:" + webPort + page);
            assertEquals(page, 401, ((HttpURLConnection) secured.openConnection()).getResponseCode());
            HttpURLConnection signedIn = (HttpURLConnection) secured.openConnection();
            signedIn.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString("admin:demo".getBytes(StandardCharsets.UTF_8)));
            assertEquals(page, 200, signedIn.getResponseCode());
        }

        HttpURLConnection shutdown = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/gracefulshutdown/").openConnection();
        assertEquals(200, shutdown.getResponseCode());
        assertTrue("not stopped; output was:\n" + transcript, process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    private void start(File installDir, int eventPort, int webPort) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dmic.install.dir=" + installDir.getCanonicalPath(),
                "-DProbeService.agent.name=PA-test",
                "-DProbeService.event.port=" + eventPort,
                "-DWebServer.jetty.listen.host=127.0.0.1",
                "-DWebServer.jetty.port=" + webPort,
                ProbeService.class.getName());
        pb.redirectErrorStream(true);
        process = pb.start();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = r.readLine()) != null) {
                        transcript.append(line).append('\n');
                        output.add(line);
                    }
                } catch (IOException e) {
                    // the process ended
                }
            }
        }, "ProbeService output");
        reader.setDaemon(true);
        reader.start();
    }

    private String waitForLine(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            String line = output.poll(500, TimeUnit.MILLISECONDS);
            if (null != line && line.contains(text)) {
                return line;
            }
        }
        return null;
    }

    private boolean waitUntilListening(int port) throws InterruptedException {
        long end = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end && process.isAlive()) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                return true;
            } catch (IOException notYet) {
                Thread.sleep(250);
            }
        }
        return false;
    }
}
