package com.melsaro.diagnostics.probeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.meta.MetaDataFlags;
import com.melsaro.diagnostics.common.data.graph.query.TrendQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.TrendSummaryQueryResult;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Streams two requests of one transaction (100 ms and 300 ms) from a probe to the probe
 * aggregator's event port, and asks its /query/ for the summary and the trend of that
 * transaction, as the enterprise client does (java response format); and the share of the
 * requests' time each layer has on the client's Layers screen.
 */
public class ProbeAggregatorQueryEngineTest {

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

        long micros = System.currentTimeMillis() * 1000;
        List<ICaptureEvent> events = new ArrayList<ICaptureEvent>();
        ProbeAggregatorProcess.addRequest(events, micros, 100000);
        ProbeAggregatorProcess.addRequest(events, micros + 200000, 300000);
        aggregator.streamShopRequests(events);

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
        // a table row asks for its flags with no metric: those of AVERAGE
        summary.setMetaDataFlags(new MetaDataFlags(Metric.Type.AVERAGE, 4));
        assertEquals(4, summary.getMetaDataFlagsForMetric(null));

        // its layer: the time and count of the requests, and no value for the minimum, maximum and
        // cpu time that a layer never sets
        Summary layer = ((TrendSummaryQueryResult) aggregator.query("summary", TRANSACTION + "/layer"))
                .getTrendSummaries().iterator().next();
        assertEquals(200000, value(layer, Metric.Type.AVERAGE), 0.0);
        for (Metric.Type unset : new Metric.Type[] {Metric.Type.MIN, Metric.Type.MAX, Metric.Type.AVERAGE_CPU}) {
            assertTrue(unset + " of " + layer.getName(), Double.isNaN(value(layer, unset)));
        }
        // the only layer of the transaction has all of its time
        assertEquals(1.0, value(layer, Metric.Type.PERCENT_CONTRIBUTION), 1e-9);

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
        // no threshold is set: the chart reads an unset one and draws no threshold line
        assertEquals(Threshold.UNSET, trend.getThreshold().getCritVal(Metric.Type.COUNT), 0.0);

        // the clients' form of the path (no level), as an html page that links the path it was sent
        HttpURLConnection page = aggregator.open("/query/?response_format=html&action=summary&path="
                + URLEncoder.encode("/groupby/probegroup[name='shop']/probe", "UTF-8"), "admin:demo");
        assertEquals(200, page.getResponseCode());
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("shop-probe") && !html.contains("Exception"));
    }

    @Test
    public void layersShareTheTimeOfTheRequests() throws Exception {
        aggregator = new ProbeAggregatorProcess(tmp.getRoot());
        aggregator.start("-DProbeService.agent.name=PA-layers");

        // a 400 ms request in layer Web that spends 300 ms of it in layer Business
        List<ICaptureEvent> events = new ArrayList<ICaptureEvent>();
        ProbeAggregatorProcess.addRequest(events, System.currentTimeMillis() * 1000, 400000, 300000);
        aggregator.streamShopRequests(events);

        Map<String, Double> contributions = new HashMap<String, Double>();
        long deadline = System.currentTimeMillis() + ProbeAggregatorProcess.TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline && contributions.size() < 2) {
            Thread.sleep(500);
            contributions.clear();
            for (Summary layer : ((TrendSummaryQueryResult) aggregator.query("summary",
                    "/groupby/layer")).getTrendSummaries()) {
                contributions.put(layer.getName(), value(layer, Metric.Type.PERCENT_CONTRIBUTION));
            }
        }
        assertEquals("layers " + contributions + "; log was:\n" + aggregator.log(), 2, contributions.size());
        assertEquals(0.25, contributions.get("Web"), 1e-9);
        assertEquals(0.75, contributions.get("Business"), 1e-9);

        // the first screen's only row, the probe group under the group-by, has all of its time
        Summary group = ((TrendSummaryQueryResult) aggregator.query("summary", "/groupby/probegroup"))
                .getTrendSummaries().iterator().next();
        assertEquals(1.0, value(group, Metric.Type.PERCENT_CONTRIBUTION), 1e-9);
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
