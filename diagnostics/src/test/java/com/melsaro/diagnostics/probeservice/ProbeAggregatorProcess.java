package com.melsaro.diagnostics.probeservice;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.StandardImplCaptureEventStream;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.QueryResultWrapper;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.SHA2PasswordEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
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
import java.util.Properties;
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

    /** Connects to the event port as the probe shop-probe of probe group shop. */
    public EventChannel.Outgoing connectProbe() throws Exception {
        EventChannel.ProbeDetail probe = new EventChannel.ProbeDetail("shop-probe", (byte) 1, "shop", "Default", "1.0",
                "shop-probe-oid", "localhost");
        ICurrentTime clock = new ICurrentTime() {
            public long currentTimeMillis() {
                return System.currentTimeMillis();
            }
        };
        return EventChannel.constructBestEventChannel(probe, "127.0.0.1", eventPort, OurByteOrder.BIG_ENDIAN,
                null, clock, new PropertiesUtil(new Properties()));
    }

    /** Sends the events in one serialized batch, then closes the channel once they had time to arrive. */
    public static void sendAndClose(EventChannel.Outgoing channel, List<ICaptureEvent> events) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutput out = channel.constructSerializationDataOutput(bytes);
        for (ICaptureEvent event : events) {
            StandardImplCaptureEventStream.INSTANCE.writeEvent(event, out);
        }
        byte[] serialized = bytes.toByteArray();
        channel.sendSerializedEvents(events.size(), serialized, 0, serialized.length);
        channel.flush();
        Thread.sleep(1000);
        channel.close();
    }

    /**
     * Streams requests made by addRequest from the probe shop-probe: the symbols and the locations
     * of com.acme.Shop.checkout in layer Web and com.acme.Stock.reserve in layer Business, then
     * the events.
     */
    public void streamShopRequests(List<ICaptureEvent> events) throws Exception {
        EventChannel.Outgoing channel = connectProbe();
        String[] symbols = { "Web", "com.acme.Shop", "checkout", "/shop/cart", "Business", "com.acme.Stock", "reserve" };
        for (int i = 0; i < symbols.length; i++) {
            channel.sendStringEncoding(i + 1, symbols[i]);
        }
        channel.sendLocationData(11, 2, 3, 1, -1, -1, 0, -1);
        channel.sendLocationData(12, 6, 7, 5, -1, -1, 0, -1);
        sendAndClose(channel, events);
    }

    /**
     * One request for streamShopRequests: an HTTP fragment for /shop/cart entered by checkout,
     * taking the given microseconds.
     */
    public static void addRequest(List<ICaptureEvent> events, long start, long micros) {
        addRequest(events, start, micros, 0);
    }

    /**
     * One request for streamShopRequests, in which checkout first calls reserve for the given
     * microseconds (none if 0).
     */
    public static void addRequest(List<ICaptureEvent> events, long start, long micros, long reserveMicros) {
        IHttpFragmentStartEvent fragmentStart = StandardImplCaptureEventStream.INSTANCE.newIHttpFragmentStartEvent();
        fragmentStart.initICaptureEvent(0);
        fragmentStart.initIThreadedEvent(3, 0, start, 0);
        fragmentStart.initIFragmentEvent(0L);
        fragmentStart.initIFragmentStartEvent(-1, -1, 0, -1, -1, -1, -1, 0, 4, -1, null, null);
        events.add(fragmentStart);
        addCall(events, 11, 1, start, micros, reserveMicros);
        IHttpFragmentEndEvent fragmentEnd = StandardImplCaptureEventStream.INSTANCE.newIHttpFragmentEndEvent();
        fragmentEnd.initICaptureEvent(0);
        fragmentEnd.initIThreadedEvent(3, 0, start + micros, 0);
        fragmentEnd.initIFragmentEvent(0L);
        fragmentEnd.initIFragmentEndEvent(200, "OK", 4);
        events.add(fragmentEnd);
    }

    /**
     * The start and end events of a call of the location at the given depth, around a call of
     * reserve taking reserveMicros (none if 0).
     */
    private static void addCall(List<ICaptureEvent> events, int location, int depth, long start, long micros,
            long reserveMicros) {
        IMethodStartEvent methodStart = StandardImplCaptureEventStream.INSTANCE.newIMethodStartEvent();
        methodStart.initICaptureEvent(location);
        methodStart.initIThreadedEvent(3, depth, start, 0);
        methodStart.initIMethodEvent(0L);
        methodStart.initIMethodStartEvent(depth, -1);
        events.add(methodStart);
        if (reserveMicros > 0) {
            addCall(events, 12, depth + 1, start, reserveMicros, 0);
        }
        IMethodEndEvent methodEnd = StandardImplCaptureEventStream.INSTANCE.newIMethodEndEvent();
        methodEnd.initICaptureEvent(location);
        methodEnd.initIThreadedEvent(3, depth, start + micros, 0);
        methodEnd.initIMethodEvent(0L);
        methodEnd.initIMethodEndEvent(depth, (byte) 0);
        events.add(methodEnd);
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
