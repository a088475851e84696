/*
 * Creates a ThriftMetricsSerializer for each output stream and registers itself with the
 * serializer factory registry when constructed. Its version and technology match those of the
 * serializer it produces, so the registry can pick it for Thrift metrics writing.
 */
package com.melsaro.neptune.common.serialization.thrift.metrics;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.serialization.SerializerFactory;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryRegistry;

import java.io.OutputStream;

/**
 * <p>Factory to be registered into {@link SerializerFactoryRegistry} managing {@link ThriftMetricsSerializer} for
 * {@link com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer}
 *
 */
public class ThriftMetricsSerializerFactory implements SerializerFactory {
    protected SerializerFactoryRegistry serializerFactoryRegistry;

    public ThriftMetricsSerializerFactory(SerializerFactoryRegistry serializerFactoryRegistry) {
        this.serializerFactoryRegistry = serializerFactoryRegistry;
        // Construction alone registers the factory; no later call is needed.
        this.serializerFactoryRegistry.register(this);
        if(Loggers.SERIALIZATION.isEnabledFor(3)){
            Loggers.SERIALIZATION.info("ThriftMetricsSerializerFactory - Registration to the Serializer Factory Registry - " + getSerializationTechnology());
        }
    }

    @Override
    public Byte getHandledSerializeVersion() {
        // Taken from the serializer's constant so both report the same version.
        return ThriftMetricsSerializer.HANDLED_SERIALIZATION_VERSION;
    }

    @Override
    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_Metrics;
    }

    @Override
    public Serializer createAdapter(OutputStream outputStream) {
        // Each stream gets its own serializer, with its own transport and protocol.
        return new ThriftMetricsSerializer(outputStream);
    }
}
