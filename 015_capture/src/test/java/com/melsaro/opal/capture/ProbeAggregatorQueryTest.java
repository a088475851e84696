package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.MultipleQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQueryResult;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.probeservice.ProbeAggregatorProcess;
import com.melsaro.opal.capture.jdk15.agent.InstrumentationAgent;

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
 * program with the probe's -javaagent (install dir laid out from dist/javaagent) that sends its
 * events to it, then reads the aggregator's /query/ (action probe_data, the trends of its online
 * cache) as the clients do: the program's transaction and its woven methods are there.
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
        Files.write(new File(probe, "etc/test.points").toPath(),
                "[Shop]\nclass = capturesample\\.TransactionApp\nmethod = checkout|price\nlayer = Shop\n".getBytes("UTF-8"));
        // the probe's jar marks the install dir; its classes come from the test's class path
        ProfilerDataTest.jar(new File(probe, "lib/probe.jar"), null);
        File agent = new File(probe, "lib/probeagent.jar");
        ProfilerDataTest.jar(agent, InstrumentationAgent.class.getName());
        File console = new File(probe, "log/console.txt");
        start(console, "-javaagent:" + agent.getPath(), "-Dinst.points.file=test.points",
                "-Dcapture.probeaggregator.host=127.0.0.1", "-Dcapture.event.port=" + aggregator.eventPort,
                "-Dcapture.probe.id=query-probe", "-DWebServer.jetty.port=" + ProbeAggregatorProcess.freePort(),
                "-DWebServer.jetty.max.port.offset=0",
                "-cp", new File(probe, "lib/probe.jar").getPath() + File.pathSeparator + System.getProperty("java.class.path"),
                TransactionApp.class.getName());
        ProbeData probeData = null;
        FragmentData transaction = null;
        List<String> methods = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + ProbeAggregatorProcess.TIMEOUT_MILLIS; transaction == null && System.currentTimeMillis() < end;) {
            Thread.sleep(500);
            INode trends = queryTrends();
            if (trends == null) {
                continue;
            }
            for (INode node : find(trends, ProbeData.class)) {
                if (((ProbeData) node.getData()).getName().equals("query-probe")) {
                    probeData = (ProbeData) node.getData();
                    methods.clear();
                    for (INode fragment : find(node, FragmentData.class)) {
                        transaction = (FragmentData) fragment.getData();
                    }
                    for (INode trended : find(node, MethodData.class)) {
                        MethodData method = (MethodData) trended.getData();
                        methods.add(method.getClassName() + "." + method.getMethodName() + " "
                                + method.getLayerData().getLayerName());
                    }
                }
            }
        }
        assertNotNull("no probe in the trends; the program said:\n"
                + new String(Files.readAllBytes(console.toPath()), "UTF-8"), probeData);
        assertNotNull("no transaction in the trends", transaction);
        assertEquals(TransactionApp.class.getName() + ".checkout", transaction.getUri());
        assertTrue(methods.toString(), methods.contains(TransactionApp.class.getName() + ".checkout Shop"));
        assertTrue(methods.toString(), methods.contains(TransactionApp.class.getName() + ".price Shop"));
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
