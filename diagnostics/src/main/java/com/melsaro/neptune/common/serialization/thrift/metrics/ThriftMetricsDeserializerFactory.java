/*
 * Creates a ThriftMetricsDeserializer for each input stream it is given, and registers itself with
 * the deserializer factory registry as soon as it is built, so constructing it is enough to make
 * Thrift metrics decoding available. The version and technology it reports come from the
 * deserializer class, keeping the two in step.
 */
package com.melsaro.neptune.common.serialization.thrift.metrics;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.DeserializerFactory;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryRegistry;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;

import java.io.InputStream;
import java.util.Map;

/**
 * <p> The {@link ThriftMetricsDeserializerFactory} implements the {@link DeserializerFactory }
 * <p> Factory for {@link ThriftMetricsDeserializer} to generate de-serializer adapters.
 *
 * <p>When a new factory is created the {@link ThriftMetricsDeserializerFactory} is registered with the {@link DeserializerFactoryRegistry }
 */
public class ThriftMetricsDeserializerFactory implements DeserializerFactory {

    protected DeserializerFactoryRegistry deserializerFactoryRegistry;

    public ThriftMetricsDeserializerFactory(DeserializerFactoryRegistry deserializerFactoryRegistry) {
        this.deserializerFactoryRegistry = deserializerFactoryRegistry;
        // Registration happens inside the constructor, so callers need no separate register step.
        this.deserializerFactoryRegistry.register(this);
        if (Loggers.SERIALIZATION.isEnabledFor(3)) {
            Loggers.SERIALIZATION.info("ThriftMetricsDeserializerFactory - Registration to the Deserializer Factory Registry - " + getSerializationTechnology());
        }
    }

    @Override
    public Byte getHandledSerializeVersion() {
        // Reading the deserializer's constant means a version change there is reported here too.
        return ThriftMetricsDeserializer.HANDLED_SERIALIZATION_VERSION;
    }

    @Override
    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_Metrics;
    }

    @Override
    public Deserializer createAdapter(InputStream inputStream, Map<String, Object> configurationsMap) {
        // Each call builds a new deserializer with its own Thrift transport over the given stream;
        // the configuration map is passed on, and its SERIALIZATION_VERSION entry decides whether
        // reading is allowed.
        return new ThriftMetricsDeserializer(inputStream, configurationsMap);
    }
}
