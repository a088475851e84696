package com.melsaro.diagnostics.probeservice;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.QueryResultWrapper;
import com.melsaro.diagnostics.common.util.SHA2PasswordEncryptor;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The probe aggregator as its own process, started by its main class from a copy of the shipped
 * install directory (dist/probeaggregator) on free loopback ports, with its console in
 * console.txt beside the copy.
 */
public class ProbeAggregatorProcess {

    public static final long TIMEOUT_MILLIS = 120 * 1000L;

    /** The demonstration user of the shipped etc/.htaccess. */
    static final String DEMO_CREDENTIALS = "admin:demo";

    final File installDir;
    public final int eventPort;
    public final int webPort;
    private Process process;

    /** Copies the install directory under root, with the version file also in its parent. */
    public ProbeAggregatorProcess(File root) throws IOException {
        installDir = copyInstallDir(root);
        eventPort = freePort();
        webPort = freePort();
    }

    /**
     * Copies the shipped install directory under root, with the version file also in its parent,
     * where the aggregator reads it a second time.
     */
    static File copyInstallDir(File root) throws IOException {
        File dist = new File("dist");
        if (!dist.isDirectory()) {
            dist = new File("../dist");
        }
        Path from = new File(dist, "probeaggregator").toPath();
        Path to = new File(root, "probeaggregator").toPath();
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
        return to.toFile();
    }

    /** Starts the aggregator with the given -D settings and waits until its web server listens. */
    public void start(String... settings) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<String>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"),
                "-Dmic.install.dir=" + installDir.getCanonicalPath(),
                "-DProbeService.event.port=" + eventPort,
                "-DWebServer.jetty.listen.host=127.0.0.1",
                "-DWebServer.jetty.port=" + webPort));
        command.addAll(Arrays.asList(settings));
        command.add(ProbeService.class.getName());
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(installDir.getParentFile(), "console.txt"));
        process = pb.start();

        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", webPort), 1000);
                return;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("aggregator web server not listening; log was:\n" + log());
                }
                Thread.sleep(250);
            }
        }
    }

    public boolean isAlive() {
        return null != process && process.isAlive();
    }

    public void stop() throws InterruptedException {
        if (isAlive()) {
            process.destroyForcibly();
            process.waitFor(20, TimeUnit.SECONDS);
        }
    }

    /**
     * Adds a user to the copy's password file, as an administrator does before the start (the
     * probes' account: the services probes call ask for the system privilege).
     */
    void addUser(String user, String password, String privileges) throws IOException {
        Files.write(new File(installDir, "etc/.htaccess").toPath(),
                (user + "=" + SHA2PasswordEncryptor.getSaltedCryptPassword(password) + "," + privileges + "\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /** Opens a request to the aggregator's web server as the demonstration user. */
    public HttpURLConnection open(String pathAndQuery) throws IOException {
        return open(pathAndQuery, DEMO_CREDENTIALS);
    }

    /** Opens a request to the aggregator's web server as the given "user:password". */
    HttpURLConnection open(String pathAndQuery, String credentials) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + pathAndQuery).openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    /**
     * Asks /query/ for the given action and path as the enterprise client does (java response
     * format) and returns the result, failing on an error reply.
     */
    IQueryResult query(String action, String path) throws IOException, ClassNotFoundException {
        HttpURLConnection c = open("/query/?response_format=java&action=" + URLEncoder.encode(action, "UTF-8")
                + "&path=" + URLEncoder.encode(path, "UTF-8"));
        assertEquals(200, c.getResponseCode());
        try (ObjectInputStream in = new ObjectInputStream(c.getInputStream())) {
            QueryResultWrapper wrapper = (QueryResultWrapper) in.readObject();
            if (null != wrapper.getErrors()) {
                throw new AssertionError(wrapper.getErrors().get(0).getDetailedMessage());
            }
            return wrapper.getResult();
        }
    }

    /** The aggregator's log so far. */
    public String log() throws IOException {
        File log = new File(installDir, "log/probeaggregator.log");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
