package com.melsaro.diagnostics.client.application.enterprise;

import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * The enterprise client under a display, started by its main with a server URL. Before it opens
 * its screens it connects to the profiler functions under that server ({@code /profiler}) and
 * shows the client's own message for what the server answers there: the probe aggregator, started
 * from a copy of its install dir, does not serve them ({@code 404}), and a server that is not
 * there refuses the connection.
 */
public class EnterpriseAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final IResourceManager resources = ResourceManager.getResourceManager(ResourceManagerKey.class);

    private Process aggregator;

    private final StringBuffer transcript = new StringBuffer();

    private EnterpriseApp app;

    @Before
    public void signIn() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // the demo user of the aggregator's shipped etc/.htaccess
        System.setProperty("mercury.http_authorization",
                "Basic " + Base64.getEncoder().encodeToString("admin:demo".getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void stop() throws Exception {
        if (null != app) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    app.dispose();
                }
            });
        }
        if (null != aggregator && aggregator.isAlive()) {
            aggregator.destroyForcibly();
            aggregator.waitFor(20, TimeUnit.SECONDS);
        }
    }

    @Test
    public void showsWhatTheProbeAggregatorAnswersForTheProfilerFunctions() throws Exception {
        int webPort = startAggregator();
        open("http://127.0.0.1:" + webPort + "/");
        assertTrue("output of the aggregator:\n" + transcript, waitForText(resources.getFormattedString("enterprise.no_service",
                new String[] {"http://127.0.0.1:" + webPort + "/profiler"})));
    }

    @Test
    public void aServerThatIsDownGivesTheNoServerMessage() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        open("http://127.0.0.1:" + closedPort + "/");
        assertTrue(waitForText(resources.getFormattedString("enterprise.no_probe",
                new String[] {"http://127.0.0.1:" + closedPort + "/profiler"})));
    }

    private void open(String serverUrl) throws Exception {
        EnterpriseApp.main(new String[] {serverUrl});
        app = EnterpriseApp.getInstance();
    }

    /** Waits up to 60 s (a failing connection is tried five times) for the frame to show the text. */
    private boolean waitForText(final String text) throws Exception {
        for (int i = 0; i < 1200; i++) {
            final boolean[] shown = new boolean[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    shown[0] = hasText(app.getContentPane(), text);
                }
            });
            if (shown[0]) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean hasText(Component c, String text) {
        // an HTML pane gives back its text laid out over several lines
        if (c instanceof JTextComponent && c.isShowing()
                && ((JTextComponent) c).getText().replaceAll("\\s+", " ").contains(text)) {
            return true;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                if (hasText(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the probe aggregator as its own process from a copy of its install dir, on free
     * loopback ports, and returns its web port once it listens.
     */
    private int startAggregator() throws Exception {
        File dist = new File("dist");
        if (!dist.isDirectory()) {
            dist = new File("../dist");
        }
        final Path from = new File(dist, "probeaggregator").toPath();
        final Path to = new File(tmp.getRoot(), "probeaggregator").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.copy(from.resolve("version.txt"), to.getParent().resolve("version.txt"));
        int webPort = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dmic.install.dir=" + to.toFile().getCanonicalPath(),
                "-DProbeService.event.port=" + freePort(),
                "-DWebServer.jetty.listen.host=127.0.0.1",
                "-DWebServer.jetty.port=" + webPort,
                "com.melsaro.diagnostics.probeservice.ProbeService");
        pb.redirectErrorStream(true);
        aggregator = pb.start();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(aggregator.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = r.readLine()) != null) {
                        transcript.append(line).append('\n');
                    }
                } catch (IOException e) {
                    // the process ended
                }
            }
        }, "ProbeService output");
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 120 * 1000L;
        while (System.currentTimeMillis() < end && aggregator.isAlive()) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", webPort), 1000);
                return webPort;
            } catch (IOException notYet) {
                Thread.sleep(250);
            }
        }
        throw new AssertionError("the aggregator does not listen on " + webPort + "; output was:\n" + transcript);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
