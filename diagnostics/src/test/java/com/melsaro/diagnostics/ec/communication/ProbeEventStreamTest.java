package com.melsaro.diagnostics.ec.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.StandardImplCaptureEventStream;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.probeservice.ProbeAggregatorProcess;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the probe aggregator from a copy of its install directory and streams one probe
 * connection to its event port the way a probe's outgoing event channel does: handshake,
 * symbols, locations, one HTTP fragment holding a method that calls another, and the end of the
 * connection. Then pulls the aggregated transaction from the online cache through /query/, and
 * queries the records of its probe group, with the user of the shipped password file.
 */
public class ProbeEventStreamTest {

    private static final int THREAD = 7;
    private static final CaptureEventStream EVENTS = StandardImplCaptureEventStream.INSTANCE;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProbeAggregatorProcess aggregator;

    @After
    public void stopProcess() throws InterruptedException {
        if (null != aggregator) {
            aggregator.stop();
        }
    }

    @Test
    public void fragmentWithNestedMethodsIsReadAndCorrelated() throws Exception {
        aggregator = new ProbeAggregatorProcess(tmp.getRoot());
        aggregator.start("-DProbeService.agent.name=PA-stream");

        EventChannel.Outgoing channel = aggregator.connectProbe();
        assertEquals(EventChannel.PROTOCOL_VERSION, channel.getMediatorVersion());

        String[] symbols = { "Web", "com.acme.Shop", "checkout", "com.acme.Dao", "query", "/shop/cart", "JDBC" };
        for (int i = 0; i < symbols.length; i++) {
            channel.sendStringEncoding(i + 1, symbols[i]);
        }
        channel.sendLocationData(11, 2, 3, 1, -1, -1, 0, -1);
        channel.sendLocationData(12, 4, 5, 7, -1, -1, 0, -1);

        // checkout (t..t+300) calls query (t+50..t+150) in one fragment
        long t = System.currentTimeMillis();
        List<ICaptureEvent> events = new ArrayList<ICaptureEvent>();
        IHttpFragmentStartEvent start = EVENTS.newIHttpFragmentStartEvent();
        start.initICaptureEvent(0);
        start.initIThreadedEvent(THREAD, 0, t, t * 1000);
        start.initIFragmentEvent(0L);
        start.initIFragmentStartEvent(-1, -1, 0, -1, -1, -1, -1, 0, 6, -1, null, null);
        events.add(start);
        events.add(methodStart(11, 1, 1, t));
        events.add(methodStart(12, 2, 2, t + 50));
        events.add(methodEnd(12, 2, 2, t + 150));
        events.add(methodEnd(11, 1, 1, t + 300));
        IHttpFragmentEndEvent end = EVENTS.newIHttpFragmentEndEvent();
        end.initICaptureEvent(0);
        end.initIThreadedEvent(THREAD, 0, t + 300, (t + 300) * 1000);
        end.initIFragmentEvent(0L);
        end.initIFragmentEndEvent(200, "OK", 6);
        events.add(end);

        ProbeAggregatorProcess.sendAndClose(channel, events);

        String text = waitForLog("probe shop-probe on localhost disconnected");
        assertTrue("probe not connected; log was:\n" + text, text.contains("probe shop-probe on localhost connected"));
        assertTrue("probe not disconnected; log was:\n" + text, text.contains("probe shop-probe on localhost disconnected"));
        assertFalse("events misread; log was:\n" + text, text.contains("error reading event data"));
        assertFalse("events dropped; log was:\n" + text, text.contains("Recieved event with incorrect timestamp"));

        // the transaction (fragment /shop/cart entered by com.acme.Shop.checkout) and the layers of
        // its methods (checkout in Web, the query it calls in JDBC) in the trends of the cache
        String trends = waitForQuery("/level[name='trends']", "/shop/cart");
        assertTrue("transaction not found; trends were:\n" + trends, trends.contains("com.acme.Shop.checkout /shop/cart"));
        assertTrue("entry method not found; trends were:\n" + trends, trends.contains("com.acme.Shop")
                && trends.contains("checkout"));
        assertTrue("layer of the called method not found; trends were:\n" + trends, trends.contains("JDBC"));

        // the same cache answers a records query (xml format) with the probe group the probe named
        String records = query("action=flatrecords&response_format=xml&path="
                + URLEncoder.encode("/level[name='trends']/groupby/probegroup", "UTF-8"));
        assertTrue("probe group not found; records were:\n" + records,
                records.contains("<probeGroupName>shop</probeGroupName>"));
    }

    /**
     * Pulls one level of the online cache (action probe_data, xml format) until its tree holds the
     * given text.
     * @return the strings of the pulled tree, or the last reply if the text never came
     */
    private String waitForQuery(String path, String expected) throws Exception {
        String params = "action=probe_data&response_format=xml&path=" + URLEncoder.encode(path, "UTF-8");
        long deadline = System.currentTimeMillis() + ProbeAggregatorProcess.TIMEOUT_MILLIS;
        String reply = "";
        while (System.currentTimeMillis() < deadline) {
            reply = query(params);
            Matcher root = Pattern.compile("<preserializedRoot>([^<]*)</preserializedRoot>").matcher(reply);
            if (root.find()) {
                // the tree as written for the server: its names are plain strings in the bytes
                String tree = new String(Base64.getDecoder().decode(root.group(1)), StandardCharsets.ISO_8859_1);
                if (tree.contains(expected)) {
                    return tree;
                }
            }
            Thread.sleep(500);
        }
        return reply;
    }

    /** Sends one /query/ request as the demonstration user and returns its reply (status 200). */
    private String query(String params) throws IOException {
        HttpURLConnection c = aggregator.open("/query/?" + params);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static IMethodStartEvent methodStart(int location, int depth, int instance, long time) {
        IMethodStartEvent event = EVENTS.newIMethodStartEvent();
        event.initICaptureEvent(location);
        event.initIThreadedEvent(THREAD, depth, time, time * 1000);
        event.initIMethodEvent(0L);
        event.initIMethodStartEvent(instance, -1);
        return event;
    }

    private static IMethodEndEvent methodEnd(int location, int depth, int startInstance, long time) {
        IMethodEndEvent event = EVENTS.newIMethodEndEvent();
        event.initICaptureEvent(location);
        event.initIThreadedEvent(THREAD, depth, time, time * 1000);
        event.initIMethodEvent(0L);
        event.initIMethodEndEvent(startInstance, (byte) 0);
        return event;
    }

    /** Opens the probe's channel to the aggregator's event port. */
    private String waitForLog(String line) throws Exception {
        long deadline = System.currentTimeMillis() + ProbeAggregatorProcess.TIMEOUT_MILLIS;
        String text = "";
        while (System.currentTimeMillis() < deadline) {
            text = aggregator.log();
            if (text.contains(line)) {
                break;
            }
            Thread.sleep(250);
        }
        return text;
    }
}
