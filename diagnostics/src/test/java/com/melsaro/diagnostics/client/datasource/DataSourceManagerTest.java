package com.melsaro.diagnostics.client.datasource;

import com.melsaro.appcritic.io.LayersTrend;
import com.melsaro.appcritic.web.LoopbackProbe;
import com.melsaro.diagnostics.common.net.httpBlob.HttpServiceUnavailableException;

import java.net.URL;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The client's data source reading the profiler functions a probe serves through the product's
 * own handlers.
 */
public class DataSourceManagerTest {

    private final LoopbackProbe.Data data = new LoopbackProbe.Data();
    private LoopbackProbe probe;

    @After
    public void stopProbe() throws Exception {
        probe.stop();
    }

    @Test
    public void readsTheProbeFunctionsThroughItsHandlers() throws Exception {
        probe = new LoopbackProbe(data);
        DataSourceManager manager = new DataSourceManager();
        DataSource dataSource = manager.openDataSource(DataSourceManager.getHttpBlobLocation(probe.profilerUrl));
        try {
            Recorder recorder = new Recorder();
            dataSource.addListener(recorder);
            // the connection check read the probe's properties
            assertEquals("probe-7", recorder.properties.getProperty("probe.id"));
            assertEquals("false", recorder.properties.getProperty("threads.enabled"));

            assertTrue(dataSource.fetchLayerTrend());
            assertEquals(data.trend.toString(), recorder.trend.toString());
            assertEquals(1, data.requests);
        }
        finally {
            manager.closeDataSource(dataSource);
        }
    }

    @Test
    public void aProbeWithoutProfileDataRefusesTheConnection() throws Exception {
        probe = new LoopbackProbe(null);
        try {
            new DataSourceManager().openDataSource(DataSourceManager.getHttpBlobLocation(probe.profilerUrl));
            fail("connected to a probe that has no profile data");
        }
        catch (HttpServiceUnavailableException expected) {
        }
    }

    @Test
    public void aSliceIsNamedInTheQueryOfEachFunction() throws Exception {
        probe = new LoopbackProbe(data);
        URL base = probe.profilerUrl;
        URL sliced = DataSourceManager.deriveSlicedUrl(new URL(base + "?slice=old"), "web tier");
        assertEquals(base + "?slice=web+tier", sliced.toString());
        assertEquals(base.toString(), DataSourceManager.deriveSlicedUrl(sliced, null).toString());

        DataSource dataSource = new DataSourceManager().openDataSource(DataSourceManager.getHttpBlobLocation(base, "web tier"));
        try {
            assertTrue(dataSource.fetchLayerTrend());
            assertEquals("web tier", data.lastSlice);
        }
        finally {
            dataSource.close();
        }
    }

    private static class Recorder extends DataListener.Adapter {
        Properties properties;
        LayersTrend trend;

        public void dataSourceDescriptionChanged(Properties systemProperties, String description) {
            properties = systemProperties;
        }

        public void newLayerTrendObservation(LayersTrend lt) {
            trend = lt;
        }
    }
}
