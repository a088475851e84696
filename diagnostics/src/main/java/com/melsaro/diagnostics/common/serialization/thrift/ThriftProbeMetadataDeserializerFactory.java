/*
 * Builds a ThriftProbeMetadataDeserializer for each input stream and registers itself with a
 * DeserializerFactoryRegistry when it is constructed. The technology and version it reports are
 * the same values the created deserializer reports.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.DeserializerFactory;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryRegistry;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;

import java.io.InputStream;
import java.util.Map;

/**
 * Responsible for creation of ThriftProbeMetadataDeserializer objects.
 */
public class ThriftProbeMetadataDeserializerFactory implements DeserializerFactory {

    /**
     * Held only so the constructor can register with it; no other method here uses it.
     */
    protected DeserializerFactoryRegistry deserializerFactoryRegistry;

    public ThriftProbeMetadataDeserializerFactory(DeserializerFactoryRegistry deserializerFactoryRegistry) {
        this.deserializerFactoryRegistry = deserializerFactoryRegistry;
        // Registration happens before the info log, so the line appears only if register returns
        // normally.
        this.deserializerFactoryRegistry.register(this);
        // The guard skips building the info string when that log level is off.
        if (Loggers.SERIALIZATION.isEnabledFor(3)) {
            Loggers.SERIALIZATION.info("ThriftProbeMetadataDeserializerFactory - Registration to the Deserializer Factory Registry - " + getSerializationTechnology());
        }
    }

    public Byte getHandledSerializeVersion() {
        return ThriftProbeMetadataDeserializer.HANDLED_SERIALIZATION_VERSION;
    }

    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_ProbeMetadata;
    }

    /**
     * The configuration map is forwarded, though the deserializer it creates ignores it.
     */
    public Deserializer createAdapter(InputStream input, Map<String, Object> deserializerConfigurations) {
        return new ThriftProbeMetadataDeserializer(input, deserializerConfigurations);
    }

}
