package com.melsaro.opal.capture;

import com.melsaro.appcritic.io.AggregateTopN;
import com.melsaro.appcritic.io.LayersTrend;
import com.melsaro.appcritic.io.ProbeStatus;
import com.melsaro.appcritic.io.TopN;
import com.melsaro.diagnostics.common.data.error.LocalizedError;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.query.QueryResultWrapper;
import com.melsaro.diagnostics.common.net.httpBlob.HttpClientHelper;
import com.melsaro.opal.capture.jdk15.agent.InstrumentationAgent;

import capturesample.ProfiledApp;
import capturesample.Sample;

import org.apache.commons.lang.SerializationUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs a small program with the probe's -javaagent from an install dir laid out from
 * dist/javaagent, and reads the probe's /profiler/data and /profiler/topNSQL over HTTP as the
 * profiler client does. The probe sends its events, through a buffer of one event, to an aggregator
 * port that never answers.
 */
public class ProfilerDataTest {

    private static Process app;
    /** When the program was started (microseconds since the epoch). */
    private static long startMicros;
    private static int port;
    /** The event port of an aggregator that takes the probe's connection and never answers. */
    private static ServerSocket silentEventPort;

    @BeforeClass
    public static void startProbedProgram() throws Exception {
        File dist = findDist();
        File home = Files.createTempDirectory("probe").toFile();
        new File(home, "lib").mkdirs();
        new File(home, "etc").mkdirs();
        Files.copy(new File(dist, "lib/modules.properties").toPath(), new File(home, "lib/modules.properties").toPath());
        for (File f : new File(dist, "etc").listFiles()) {
            Files.copy(f.toPath(), new File(home, "etc/" + f.getName()).toPath());
        }
        Files.write(new File(home, "etc/test.points").toPath(),
                ("[Sample]\nclass = capturesample\\.Sample\nmethod = twice|recover|fail\nlayer = Test\n"
                + "[Pause]\nclass = capturesample\\.ProfiledApp\nmethod = pause\nlayer = Pause\n"
                + "[Nap]\nclass = capturesample\\.ProfiledApp\nmethod = nap\nlayer = Nap\n").getBytes("UTF-8"));
        // the probe's jar marks the install dir; its classes come from the test's class path
        jar(new File(home, "lib/probe.jar"), null);
        File agent = new File(home, "lib/probeagent.jar");
        jar(agent, InstrumentationAgent.class.getName());

        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        port = free.getLocalPort();
        free.close();
        silentEventPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        startMicros = System.currentTimeMillis() * 1000L;
        app = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + agent.getPath(),
                "-Dinst.points.file=test.points",
                "-Dcapture.probeaggregator.host=127.0.0.1",
                "-Dcapture.event.port=" + silentEventPort.getLocalPort(),
                "-Dcapture.event_buffer.size=1",
                "-DWebServer.jetty.port=" + port,
                "-DWebServer.jetty.max.port.offset=0",
                "-cp", new File(home, "lib/probe.jar").getPath() + File.pathSeparator + System.getProperty("java.class.path"),
                ProfiledApp.class.getName()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(app.getInputStream()));
        StringBuilder seen = new StringBuilder();
        for (String line; !"ran".equals(line = out.readLine());) {
            assertNotNull(seen.toString(), line);
            seen.append(line).append('\n');
        }
        // the rest of the program's output is drained so that it never blocks
        final BufferedReader rest = out;
        Thread drain = new Thread() {
            public void run() {
                try {
                    while (rest.readLine() != null) {
                        // discarded
                    }
                } catch (IOException e) {
                    // the program ended
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
        // the probe's web server is up
        assertEquals(200, open(port, "probeStatus", "admin", "demo").getResponseCode());
    }

    @AfterClass
    public static void stopProbedProgram() throws Exception {
        // the probe's connection is reset, so that its sender lets the program end
        silentEventPort.close();
        if (app != null) {
            app.getOutputStream().close();
            if (!app.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
                app.destroy();
            }
        }
    }

    static File findDist() throws IOException {
        for (File dir = new File(System.getProperty("user.dir")).getCanonicalFile(); dir != null; dir = dir.getParentFile()) {
            File dist = new File(dir, "dist/javaagent");
            if (new File(dist, "lib/modules.properties").isFile()) {
                return dist;
            }
        }
        throw new IOException("no dist/javaagent above " + System.getProperty("user.dir"));
    }

    static void jar(File file, String premainClass) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (premainClass != null) {
            manifest.getMainAttributes().putValue("Premain-Class", premainClass);
            manifest.getMainAttributes().putValue("Can-Redefine-Classes", "true");
        }
        new JarOutputStream(new FileOutputStream(file), manifest).close();
    }

    /** The profiler's answer to a function, once the probe's web server (on the given port) is up. */
    static HttpURLConnection open(int port, String function, String user, String password) throws Exception {
        URL url = new URL("http://127.0.0.1:" + port + "/profiler/" + function);
        for (int attempt = 0;; attempt++) {
            try {
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                if (user != null) {
                    con.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                            .encodeToString((user + ":" + password).getBytes("ISO-8859-1")));
                }
                con.getResponseCode();
                return con;
            } catch (java.net.ConnectException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Test
    public void probeStatusKeepsTheTrialModeAndCountsTheDroppedEvents() throws Exception {
        ProbeStatus status = (ProbeStatus) HttpClientHelper.getResult(
                new URL("http://admin:demo@127.0.0.1:" + port + "/profiler/probeStatus"), null, null, null, null);
        assertTrue(status.acTrialMode);
        // the sender waits for the aggregator with one event in its buffer; the others are dropped
        assertTrue(String.valueOf(status.numDroppedEvents), status.numDroppedEvents > 0);
    }

    @Test
    public void rootsAreTheOutermostWovenCallsWithTheCallsInsideThem() throws Exception {
        RootList data = (RootList) HttpClientHelper.getResult(
                new URL("http://admin:demo@127.0.0.1:" + port + "/profiler/data"), null, null, null, null);
        Map<String, ITreeNode> roots = new HashMap<String, ITreeNode>();
        for (Iterator<?> i = data.getChildIterator(); i.hasNext();) {
            ITreeNode root = (ITreeNode) i.next();
            roots.put(((MethodData) root.getData()).getMethodName(), root);
        }
        // fail is called only inside recover
        assertTrue(roots.keySet().toString(), roots.containsKey("twice") && roots.containsKey("recover") && !roots.containsKey("fail"));
        Iterator<?> inRecover = roots.get("recover").getChildIterator();
        ITreeNode fail = (ITreeNode) inRecover.next();
        assertEquals("fail", ((MethodData) fail.getData()).getMethodName());
        assertEquals(1, ((IAggregateTimedRecord) fail.getRecord()).getExceptionCount());
        assertFalse(inRecover.hasNext());
        assertFalse(roots.get("twice").getChildIterator().hasNext());
    }

    @Test
    public void aRootCarriesItsSlowestCallsTimedInMicrosecondsSinceTheEpoch() throws Exception {
        RootList data = (RootList) HttpClientHelper.getResult(
                new URL("http://admin:demo@127.0.0.1:" + port + "/profiler/data"), null, null, null, null);
        RootAggregateRecord twice = (RootAggregateRecord) root(data, "twice").getRecord();
        int calls = 0;
        for (IRecord record : twice.getWorstInstances()) {
            IInstanceNode call = (IInstanceNode) record;
            // the roots tab reads start and end in microseconds since the epoch; each call sleeps 5 ms
            assertTrue(call.getStartTime() + " " + startMicros, call.getStartTime() >= startMicros);
            assertTrue(String.valueOf(call.getEndTime()), call.getEndTime() <= System.currentTimeMillis() * 1000L);
            assertTrue(String.valueOf(call.getTotalTime()), call.getEndTime() - call.getStartTime() >= 5000);
            assertFalse(call.wasExceptionThrown());
            calls++;
        }
        assertEquals(3, calls);
    }

    private static ITreeNode root(RootList data, String methodName) {
        for (Iterator<?> i = data.getChildIterator(); i.hasNext();) {
            ITreeNode root = (ITreeNode) i.next();
            if (methodName.equals(((MethodData) root.getData()).getMethodName())) {
                return root;
            }
        }
        throw new AssertionError("no root " + methodName);
    }

    @Test
    public void profilerDataShowsTheWovenMethodsTimings() throws Exception {
        RootList data = (RootList) HttpClientHelper.getResult(
                new URL("http://admin:demo@127.0.0.1:" + port + "/profiler/data"), null, null, null, null);
        IAggregateRecord twice = null;
        for (IAggregateRecord record : data.getFlatRecordList()) {
            if (!(record.getData() instanceof MethodData)) {
                continue;
            }
            MethodData method = (MethodData) record.getData();
            if (method.getClassName().equals(Sample.class.getName()) && method.getMethodName().equals("twice")) {
                twice = record;
            }
        }
        assertNotNull(twice);
        assertEquals(3, twice.getCount());
        // each call sleeps 5 ms; times are in microseconds
        assertTrue(String.valueOf(twice.getMinimum()), twice.getMinimum() >= 5000);
    }

    @Test
    public void sqlTopNShowsTheStatementsRunThroughTheJdbcDriver() throws Exception {
        AggregateTopN topN = (AggregateTopN) HttpClientHelper.getResult(
                new URL("http://admin:demo@127.0.0.1:" + port + "/profiler/topNSQL"), null, null, null, null);
        Map<String, IAggregateTimedRecord> bySQL = new HashMap<String, IAggregateTimedRecord>();
        for (Object record : topN.getAllValues()) {
            bySQL.put(((IAggregateTimedRecord) record).getData().getName(), (IAggregateTimedRecord) record);
        }
        assertEquals(bySQL.keySet().toString(), 2, bySQL.size());
        assertEquals(1, bySQL.get(ProfiledApp.CREATE).getCount());
        // the statement is prepared once and executed three times
        assertEquals(3, bySQL.get(ProfiledApp.INSERT).getCount());
    }

    @Test
    public void sqlTopNKeepsStatementsThatTookTheSameTime() {
        AggregateTopN topN = new AggregateTopN();
        topN.addValue(ProfiledApp.CREATE, 5000, false);
        topN.addValue(ProfiledApp.INSERT, 5000, false);
        assertEquals(2, topN.getTopN(10, true, new TopN.ValueGetter() {
            public double getValue(IAggregateTimedRecord ar) {
                return ar.getTotalTime();
            }
        }).size());
    }

    @Test
    public void layerTrendHoldsTheTimeOfTheCallsMadeSinceItsFirstRequest() throws Exception {
        URL url = new URL("http://admin:demo@127.0.0.1:" + port + "/profiler/layerTrend");
        // the calls of twice, made before the first request, are not counted
        assertEquals(0, timeIn("Test", (LayersTrend) HttpClientHelper.getResult(url, null, null, null, null)));
        app.getOutputStream().write('\n');
        app.getOutputStream().flush();
        long spent = 0;
        LayersTrend trend = null;
        for (int i = 0; i < 100 && spent == 0; i++) {
            Thread.sleep(100);
            trend = (LayersTrend) HttpClientHelper.getResult(url, null, null, null, null);
            spent = timeIn("Pause", trend);
        }
        // the call sleeps 5 ms besides the call it makes; times are in microseconds
        assertTrue(String.valueOf(spent), spent >= 5000);
        // pause calls nap, woven in another layer: the layers add up to the time of pause, the outermost call
        long inLayers = 0;
        for (Iterator<?> i = trend.getLayers(); i.hasNext();) {
            inLayers += timeIn(((LayersTrend.Layer) i.next()).name, trend);
        }
        RootList data = (RootList) HttpClientHelper.getResult(
                new URL("http://admin:demo@127.0.0.1:" + port + "/profiler/data"), null, null, null, null);
        assertEquals(((IAggregateTimedRecord) root(data, "pause").getRecord()).getTotalTime(), inLayers, 2);
    }

    @Test
    public void onlyTheProductsClassesAndExceptionsAreReadFromAResponse() throws Exception {
        Map<?, ?> exceptions = (Map<?, ?>) HttpClientHelper.getResult(
                new URL("http://admin:demo@127.0.0.1:" + port + "/profiler/exceptions"), null, null, null, null);
        assertTrue(exceptions.toString(), exceptions.containsKey(Sample.class.getName() + ".fail"));
        // a mediator's answer carries the exception that failed its query
        QueryResultWrapper failed = new QueryResultWrapper(new LocalizedError(null, null, "failed", new ConnectException("refused")));
        failed = (QueryResultWrapper) HttpClientHelper.getResult(serving(failed), null, null, null);
        assertEquals("refused", failed.getErrors().get(0).getOriginatingException().getMessage());
        try {
            HttpClientHelper.getResult(serving(new BigDecimal("1.5")), null, null, null);
            fail("a BigDecimal was read");
        } catch (InvalidClassException e) {
            // refused before it was made
        }
    }

    /** A connection that answers with the object serialized, as a server's Java response. */
    private static HttpURLConnection serving(Serializable answer) throws IOException {
        final byte[] bytes = SerializationUtils.serialize(answer);
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            public int getResponseCode() {
                return 200;
            }
            public InputStream getInputStream() {
                return new ByteArrayInputStream(bytes);
            }
            public Map<String, List<String>> getHeaderFields() {
                return Collections.singletonMap("Content-Type", Collections.singletonList("application/x-java-serialized-object"));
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

    private static long timeIn(String layerName, LayersTrend trend) {
        long total = 0;
        for (int period = 0; period < trend.getNumberOfPeriods(); period++) {
            total += trend.getLayer(layerName).getValueInPeriod(period);
        }
        return total;
    }

    @Test
    public void profilerAsksForTheUsersPasswordAndRefusesAWrongOne() throws Exception {
        assertEquals(401, open(port, "data", null, null).getResponseCode());
        assertEquals(403, open(port, "data", "admin", "wrong").getResponseCode());
    }

    @Test
    public void functionsThatCheckTheirOwnPrivilegesAnswer() throws Exception {
        assertEquals(200, open(port, "getProperties", "admin", "demo").getResponseCode());
        assertEquals(200, open(port, "gc", "admin", "demo").getResponseCode());
    }

    @Test
    public void functionsAskedForXmlAnswerXml() throws Exception {
        // the call tree's node data, the properties and the exception counts
        for (String function : new String[] {"data?xml=true", "getProperties?xml=true", "exceptions?xml=true"}) {
            HttpURLConnection con = open(port, function, "admin", "demo");
            assertEquals(function, 200, con.getResponseCode());
            assertTrue(function, new String(con.getInputStream().readAllBytes(), "UTF-8").startsWith("<?xml"));
        }
    }
}
