package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.impl_oo.ProbeTrendRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.MultipleQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQueryResult;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.net.httpBlob.HttpClientHelper;
import com.melsaro.diagnostics.probeservice.ProbeAggregatorProcess;
import com.melsaro.opal.capture.jdk15.agent.InstrumentationAgent;
import com.melsaro.opal.javaprobe.setupModule.SetupModule;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import capturesample.TransactionApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the probe aggregator from an install dir laid out from dist/probeaggregator and a small
 * program with the probe's -javaagent (install dir laid out from dist/javaagent, the probe's name
 * and group set by the setup) that sends its events to it, then reads the aggregator's /query/
 * (action probe_data, the trends of its online cache) as the clients do: the probe under its name
 * and group, the program's transaction with its failed request, and its woven methods with the
 * exception thrown are there.
 */
public class ProbeAggregatorQueryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Process> processes = new ArrayList<Process>();

    private ProbeAggregatorProcess aggregator;

    @After
    public void stopProcesses() throws InterruptedException {
        for (Process p : processes) {
            p.destroyForcibly();
            p.waitFor(20, TimeUnit.SECONDS);
        }
        if (null != aggregator) {
            aggregator.stop();
        }
    }

    @Test
    public void queryShowsTheProbedProgramsTransactionAndMethods() throws Exception {
        File dist = ProfilerDataTest.findDist().getParentFile();
        aggregator = new ProbeAggregatorProcess(tmp.getRoot());
        // start waits for the web server, which starts once every module, the event listener too, is up
        aggregator.start();

        File probe = install(dist, "javaagent", tmp.getRoot());
        // the probe's name and group as the setup's wizard sets and saves them
        String etc = new File(probe, "etc").getPath() + File.separator;
        SetupUtilities.loadPropertyFile(etc, SetupModule.DIAG_PROBE_ONBOARD_PROP_FILE);
        SetupUtilities.loadPropertyFile(etc, SetupModule.DIAG_PROBE_PROP_FILE);
        assertTrue(new SetupModule().setProbeIdAndGroup("query-probe", "Checkout"));
        SetupUtilities.writeModifiedPropertyFileText(false, SetupModule.DIAG_PROBE_ONBOARD_PROP_FILE);
        SetupUtilities.writeModifiedPropertyFileText(false, SetupModule.DIAG_PROBE_PROP_FILE);
        Files.write(new File(probe, "etc/test.points").toPath(),
                "[Shop]\nclass = capturesample\\.TransactionApp\nmethod = checkout|price\nlayer = Shop\n".getBytes("UTF-8"));
        // the probe's jar marks the install dir; its classes come from the test's class path
        ProfilerDataTest.jar(new File(probe, "lib/probe.jar"), null);
        File agent = new File(probe, "lib/probeagent.jar");
        ProfilerDataTest.jar(agent, InstrumentationAgent.class.getName());
        File console = new File(probe, "log/console.txt");
        int profilerPort = ProbeAggregatorProcess.freePort();
        start(console, "-javaagent:" + agent.getPath(), "-Dinst.points.file=test.points",
                "-Dcapture.probeaggregator.host=127.0.0.1", "-Dcapture.event.port=" + aggregator.eventPort,
                "-DWebServer.jetty.port=" + profilerPort,
                "-DWebServer.jetty.max.port.offset=0",
                "-cp", new File(probe, "lib/probe.jar").getPath() + File.pathSeparator + System.getProperty("java.class.path"),
                TransactionApp.class.getName());
        ProbeData probeData = null;
        FragmentData transaction = null;
        IAggregateRecord failed = null;
        long priceExceptions = 0;
        List<String> methods = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + ProbeAggregatorProcess.TIMEOUT_MILLIS;
                (failed == null || failed.getCount() < 2) && System.currentTimeMillis() < end;) {
            Thread.sleep(500);
            INode trends = queryTrends();
            if (trends == null) {
                continue;
            }
            for (INode group : find(trends, ProbeGroupData.class)) {
                for (INode node : find(group, ProbeData.class)) {
                    if (group.getData().getName().equals("Checkout") && ((ProbeData) node.getData()).getName().equals("query-probe")) {
                        probeData = (ProbeData) node.getData();
                        methods.clear();
                        for (INode fragment : find(node, FragmentData.class)) {
                            transaction = (FragmentData) fragment.getData();
                        }
                        for (INode trended : find(node, MethodData.class)) {
                            MethodData method = (MethodData) trended.getData();
                            methods.add(method.getClassName() + "." + method.getMethodName() + " "
                                    + method.getLayerData().getLayerName());
                            if (method.getMethodName().equals("price")) {
                                priceExceptions = exceptions(trended);
                            }
                        }
                        // the requests by their status: those of status 5xx counted
                        failed = child(node, MetricData.HTTP_STATUS_CODE_5XX_6XX_METRIC);
                    }
                }
            }
        }
        assertNotNull("no probe of the setup's name and group in the trends; the program said:\n"
                + new String(Files.readAllBytes(console.toPath()), "UTF-8"), probeData);
        assertNotNull("no transaction in the trends", transaction);
        assertEquals(TransactionApp.class.getName() + ".checkout", transaction.getUri());
        assertTrue(methods.toString(), methods.contains(TransactionApp.class.getName() + ".checkout Shop"));
        assertTrue(methods.toString(), methods.contains(TransactionApp.class.getName() + ".price Shop"));
        assertEquals(1, priceExceptions);
        assertNotNull("no request status in the trends", failed);
        assertEquals(2, failed.getCount());
        assertEquals(1, failed.getValue(), 0.0);
        // the profiler shows the probe under its name too
        assertEquals(200, ProfilerDataTest.open(profilerPort, "probeStatus", "admin", "demo").getResponseCode());
        RootList profile = (RootList) HttpClientHelper.getResult(
                new URL("http://admin:demo@127.0.0.1:" + profilerPort + "/profiler/data"), null, null, null, null);
        assertEquals("query-probe", profile.getRoots().getData().getName());
    }

    /** The record of the child of the given node that has the given data, or null. */
    private static IAggregateRecord child(INode node, INodeData data) {
        for (Iterator<?> i = node.getChildIterator(); i.hasNext();) {
            INode child = (INode) i.next();
            if (child.getData().equals(data)) {
                return (IAggregateRecord) child.getRecord();
            }
        }
        return null;
    }

    /** The calls that ended with an exception, in the latency trend of the given node. */
    private static long exceptions(INode node) {
        long count = 0;
        for (IProbeTrendPoint point : ((ProbeTrendRecord) child(node, MetricData.LATENCY_METRIC)).getTrendRecords()) {
            count += ((IAggregateTimedRecord) point).getExceptionCount();
        }
        return count;
    }

    /**
     * The trends of the online cache, as /query/ answers them to the demo user, or null while the
     * aggregator does not listen yet.
     */
    private INode queryTrends() throws IOException {
        HttpURLConnection c = aggregator.open("/query/?action=probe_data&response_format=writable&path="
                + URLEncoder.encode("/level[name='trends']", "UTF-8"));
        try {
            assertEquals(200, c.getResponseCode());
        } catch (ConnectException notYet) {
            return null;
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
        try {
            IQueryResult result = (IQueryResult) WritableReader.read(new IWritable.DataIn.Impl(in, new NodeDataFactory.Impl(), 0L), null);
            return ((TreeNodeQueryResult) ((MultipleQueryResult) result).getLast()).getTree();
        } finally {
            in.close();
        }
    }

    /** The nodes under the given one whose data is of the given type. */
    private static List<INode> find(INode node, Class<?> dataType) {
        List<INode> found = new ArrayList<INode>();
        for (Iterator<?> i = node.getChildIterator(); i.hasNext();) {
            INode child = (INode) i.next();
            if (dataType.isInstance(child.getData())) {
                found.add(child);
            }
            found.addAll(find(child, dataType));
        }
        return found;
    }

    private void start(File console, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : args) {
            command.add(arg);
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        console.getParentFile().mkdirs();
        builder.redirectOutput(console);
        processes.add(builder.start());
    }

    /** The shipped settings (lib/ and etc/) of a program's install dir, copied under root. */
    private static File install(File dist, String program, File root) throws IOException {
        File home = new File(root, program);
        for (String dir : new String[] {"lib", "etc"}) {
            new File(home, dir).mkdirs();
            for (File f : new File(dist, program + File.separator + dir).listFiles()) {
                Files.copy(f.toPath(), new File(home, dir + File.separator + f.getName()).toPath());
            }
        }
        return home;
    }
}
