package com.melsaro.neptune.common.serialization.thrift.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsAgg;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ProbeMetaData;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ProbeMetrics;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ServerRequestMetaData;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ServerRequestMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ThriftMetricsSerializerTest {

    private static ServerRequestMetrics request(long srId, String uri) {
        ServerRequestMetaData metaData = new ServerRequestMetaData(srId, "sr" + srId, (byte) 2);
        if (uri != null) {
            metaData.setSrURI(uri);
            metaData.putToAttributes("operation", "buy");
        }
        MetricsAgg external = new MetricsAgg();
        external.setLatencyCount(3);
        external.setLatency(60L);
        return new ServerRequestMetrics(metaData, external, new MetricsAgg());
    }

    @Test
    public void containersCrossTheMetricsStreamInOrder() throws Exception {
        ProbeMetaData probe = new ProbeMetaData(77L, "probe1", (byte) 1);
        probe.setProbeHost("localhost");
        MetricsContainer first = new MetricsContainer(Collections.singletonList(
                new ProbeMetrics(probe, 1000L, Arrays.asList(request(5, "/shop/buy"), request(9, null)))));
        MetricsContainer second = new MetricsContainer(new ArrayList<ProbeMetrics>());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ThriftMetricsSerializer serializer = new ThriftMetricsSerializer(bytes);
        serializer.write(first);
        serializer.write(second);

        Map<String, Object> config = new HashMap<String, Object>();
        config.put("SERIALIZATION_VERSION", ThriftMetricsSerializer.HANDLED_SERIALIZATION_VERSION);
        ThriftMetricsDeserializer deserializer = new ThriftMetricsDeserializer(new ByteArrayInputStream(bytes.toByteArray()), config);
        MetricsContainer read = (MetricsContainer) deserializer.read();
        assertEquals(first, read);
        assertEquals(second, deserializer.read());

        ServerRequestMetrics withoutUri = read.getProbeMetricsContainer().get(0).getServerRequestsList().get(1);
        assertFalse(withoutUri.getSrMetaData().isSetSrURI());
        assertFalse(withoutUri.getInternalMetrics().isSetLatency());
        assertEquals("/shop/buy", read.getProbeMetricsContainer().get(0).getServerRequestsList().get(0).getSrMetaData().getSrURI());
    }
}
