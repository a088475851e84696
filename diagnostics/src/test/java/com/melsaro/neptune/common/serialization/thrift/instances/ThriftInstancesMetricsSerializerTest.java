package com.melsaro.neptune.common.serialization.thrift.instances;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMapRegistry;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryMapRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Test;

public class ThriftInstancesMetricsSerializerTest {

    @Test
    public void adaptersReportTheTechnologyOfTheirFactories() throws Exception {
        ThriftInstancesMetricsSerializerFactory serializerFactory =
                new ThriftInstancesMetricsSerializerFactory(new SerializerFactoryMapRegistry());
        ThriftInstancesMetricsDeserializerFactory deserializerFactory =
                new ThriftInstancesMetricsDeserializerFactory(new DeserializerFactoryMapRegistry());

        assertEquals(SerializationTechnology.Thrift_InstanceMetrics, serializerFactory.getSerializationTechnology());
        assertEquals(serializerFactory.getSerializationTechnology(),
                serializerFactory.createAdapter(new ByteArrayOutputStream()).getSerializationTechnology());
        assertEquals(deserializerFactory.getSerializationTechnology(),
                deserializerFactory.createAdapter(new ByteArrayInputStream(new byte[0]), new HashMap<String, Object>())
                        .getSerializationTechnology());
    }
}
