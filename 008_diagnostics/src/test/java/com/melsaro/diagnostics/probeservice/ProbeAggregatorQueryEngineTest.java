package com.melsaro.diagnostics.probeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.StandardImplCaptureEventStream;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.query.TrendQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.TrendSummaryQueryResult;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Streams two requests of one transaction (100 ms and 300 ms) from a probe to the probe
 * aggregator's event port, and asks its /query/ for the summary and the trend of that
 * transaction, as the enterprise client does (java response format).
 */
public class ProbeAggregatorQueryEngineTest {

    private static final CaptureEventStream EVENTS = StandardImplCaptureEventStream.INSTANCE;
    private static final int THREAD = 3;
    private static final String TRANSACTION = "/level[name='trends']/groupby/probegroup[name='shop']/probe/fragment";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProbeAggregatorProcess aggregator;

    @After
    public void stop() throws InterruptedException {
        if (null != aggregator) {
            aggregator.stop();
        }
    }

    @Test
    public void summaryAndTrendAreComputedFromTheStreamedRequests() throws Exception {
        aggregator = new ProbeAggregatorProcess(tmp.getRoot());
        aggregator.start("-DProbeService.agent.name=PA-query");

        EventChannel.Outgoing channel = EventChannel.constructBestEventChannel(
                new EventChannel.ProbeDetail("shop-probe", (byte) 1, "shop", "Default", "1.0", "shop-probe-oid", "localhost"),
                "127.0.0.1", aggregator.eventPort, OurByteOrder.BIG_ENDIAN, null, new ICurrentTime() {
                    public long currentTimeMillis() {
                        return System.currentTimeMillis();
                    }
                }, new PropertiesUtil(new Properties()));
        String[] symbols = { "Web", "com.acme.Shop", "checkout", "/shop/cart" };
        for (int i = 0; i < symbols.length; i++) {
            channel.sendStringEncoding(i + 1, symbols[i]);
        }
        channel.sendLocationData(11, 2, 3, 1, -1, -1, 0, -1);
        long micros = System.currentTimeMillis() * 1000;
        List<ICaptureEvent> events = new ArrayList<ICaptureEvent>();
        addRequest(events, micros, 100000);
        addRequest(events, micros + 200000, 300000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutput out = channel.constructSerializationDataOutput(bytes);
        for (ICaptureEvent event : events) {
            EVENTS.writeEvent(event, out);
        }
        byte[] serialized = bytes.toByteArray();
        channel.sendSerializedEvents(events.size(), serialized, 0, serialized.length);
        channel.flush();
        Thread.sleep(1000);
        channel.close();

        // the summary: both requests, in microseconds
        Summary summary = null;
        long deadline = System.currentTimeMillis() + ProbeAggregatorProcess.TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline && (null == summary || 2 > value(summary, Metric.Type.COUNT))) {
            Thread.sleep(500);
            TrendSummaryQueryResult summaries = (TrendSummaryQueryResult) aggregator.query("summary", TRANSACTION);
            summary = summaries.getTrendSummaries().isEmpty() ? null : summaries.getTrendSummaries().iterator().next();
        }
        assertNotNull("no summary; log was:\n" + aggregator.log(), summary);
        assertTrue(summary.getName(), summary.getName().endsWith("/shop/cart"));
        assertEquals(2, value(summary, Metric.Type.COUNT), 0.0);
        assertEquals(200000, value(summary, Metric.Type.AVERAGE), 0.0);
        assertEquals(100000, value(summary, Metric.Type.MIN), 0.0);
        assertEquals(300000, value(summary, Metric.Type.MAX), 0.0);

        // the trend of its request counts: both requests in the points around the time they were sent
        TrendQueryResult trends = (TrendQueryResult) aggregator.query("trend[type='count']", TRANSACTION + "/metric[name='latency']");
        assertEquals(1, trends.getTrends().size());
        Trend trend = trends.getTrends().iterator().next();
        double count = 0;
        for (double value : trend.getValues()) {
            count += Double.isNaN(value) ? 0 : value;
        }
        assertEquals(2, count, 0.0);
        long[] times = trend.getTimes();
        assertTrue(times[0] <= micros / 1000 && micros / 1000 < times[times.length - 1] + trend.getTrendResolution());

        // the clients' form of the path (no level), as an html page that links the path it was sent
        HttpURLConnection page = aggregator.open("/query/?response_format=html&action=summary&path="
                + URLEncoder.encode("/groupby/probegroup[name='shop']/probe", "UTF-8"), "admin:demo");
        assertEquals(200, page.getResponseCode());
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("shop-probe") && !html.contains("Exception"));
    }

    /** One request: an HTTP fragment entered by checkout, taking the given microseconds. */
    private static void addRequest(List<ICaptureEvent> events, long start, long micros) {
        IHttpFragmentStartEvent fragmentStart = EVENTS.newIHttpFragmentStartEvent();
        fragmentStart.initICaptureEvent(0);
        fragmentStart.initIThreadedEvent(THREAD, 0, start, 0);
        fragmentStart.initIFragmentEvent(0L);
        fragmentStart.initIFragmentStartEvent(-1, -1, 0, -1, -1, -1, -1, 0, 4, -1, null, null);
        events.add(fragmentStart);
        IMethodStartEvent methodStart = EVENTS.newIMethodStartEvent();
        methodStart.initICaptureEvent(11);
        methodStart.initIThreadedEvent(THREAD, 1, start, 0);
        methodStart.initIMethodEvent(0L);
        methodStart.initIMethodStartEvent(1, -1);
        events.add(methodStart);
        IMethodEndEvent methodEnd = EVENTS.newIMethodEndEvent();
        methodEnd.initICaptureEvent(11);
        methodEnd.initIThreadedEvent(THREAD, 1, start + micros, 0);
        methodEnd.initIMethodEvent(0L);
        methodEnd.initIMethodEndEvent(1, (byte) 0);
        events.add(methodEnd);
        IHttpFragmentEndEvent fragmentEnd = EVENTS.newIHttpFragmentEndEvent();
        fragmentEnd.initICaptureEvent(0);
        fragmentEnd.initIThreadedEvent(THREAD, 0, start + micros, 0);
        fragmentEnd.initIFragmentEvent(0L);
        fragmentEnd.initIFragmentEndEvent(200, "OK", 4);
        events.add(fragmentEnd);
    }

    private static double value(Summary summary, Metric.Type type) {
        for (Metric metric : summary.getMetrics()) {
            if (metric.type == type) {
                return summary.getValueForMetric(metric).doubleValue();
            }
        }
        throw new AssertionError("no " + type + " in " + summary.getMetrics());
    }
}
