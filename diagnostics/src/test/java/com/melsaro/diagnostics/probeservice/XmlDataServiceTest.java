package com.melsaro.diagnostics.probeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.query.RecordQueryResult;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Posts a probe's metric samples as XML to the probe aggregator's /metricdata/, the way a metrics
 * pusher does, and reads the aggregated metric back from the online cache through /query/.
 */
public class XmlDataServiceTest {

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
    public void postedMetricSamplesAreAggregatedIntoTheCache() throws Exception {
        aggregator = new ProbeAggregatorProcess(tmp.getRoot());
        aggregator.addUser("pusher", "s3cret", "view,system");
        aggregator.start("-DProbeService.agent.name=PA-metrics");

        long now = System.currentTimeMillis();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<responses time=\"" + now + "\">\n"
                + " <probe_group probeGroupName=\"shop\">\n"
                + "  <probe name=\"shop-probe\" probe_type=\"Java\" hostName=\"shophost\">\n"
                + "   <metric name=\"Sessions\" collector=\"app\" units=\"count\" timestamp=\"" + now + "\" value=\"10\" count=\"1\"/>\n"
                + "   <metric name=\"Sessions\" collector=\"app\" units=\"count\" timestamp=\"" + now + "\" value=\"30\" count=\"1\"/>\n"
                + "  </probe>\n"
                + " </probe_group>\n"
                + "</responses>\n";
        HttpURLConnection post = aggregator.open("/metricdata/?sleep=false", "pusher:s3cret");
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "text/xml");
        try (OutputStream out = post.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(aggregator.log(), 200, post.getResponseCode());

        RecordQueryResult result = (RecordQueryResult) aggregator.query("records",
                "/level[name='trends']/groupby/probegroup[name='shop']/probe[name='shop-probe']/metric[name='Sessions']");
        Set<IRecord> records = result.getRecords();
        assertEquals(1, records.size());
        IAggregateRecord sessions = (IAggregateRecord) records.iterator().next();
        assertEquals(2, sessions.getCount());
        assertEquals(20.0, sessions.getAverage(), 0.0);
        assertEquals(10.0, sessions.getMinimum(), 0.0);
        assertEquals(30.0, sessions.getMaximum(), 0.0);
        assertTrue(String.valueOf(sessions), sessions.getData().getName().contains("Sessions"));
    }
}
