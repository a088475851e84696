/*
 * Builds a ThriftNumberDeserializer for each input stream and configuration map, and registers
 * itself with a DeserializerFactoryRegistry when it is constructed. The technology and version it
 * reports are the same values the created deserializer reports.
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
 * Responsible for creation of ThriftNumberDeserializer objects.
 */
public class ThriftNumberDeserializerFactory implements DeserializerFactory {

    /**
     * Held only so the constructor can register with it; no other method here uses it.
     */
    protected DeserializerFactoryRegistry deserializerFactoryRegistry;

    public ThriftNumberDeserializerFactory(DeserializerFactoryRegistry deserializerFactoryRegistry) {
        this.deserializerFactoryRegistry = deserializerFactoryRegistry;
        // Registration happens before the info log here, so the line is written only once register
        // has returned without throwing.
        this.deserializerFactoryRegistry.register(this);
        // The guard skips building the info string when that log level is off.
        if (Loggers.SERIALIZATION.isEnabledFor(3)) {
        	Loggers.SERIALIZATION.info("ThriftNumberDeserializerFactory - Registration to the Deserializer Factory Registry - " + getSerializationTechnology());
        }
    }

    public Byte getHandledSerializeVersion() {
        return ThriftNumberDeserializer.HANDLED_SERIALIZATION_VERSION;
    }

    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_Short;
    }

    /**
     * The configuration map is passed on as is; the deserializer reads its SERIALIZATION_VERSION
     * entry and treats a missing or non-Byte entry as no version.
     */
    public Deserializer createAdapter(InputStream input, Map<String, Object> deserializerConfigurations) {
        return new ThriftNumberDeserializer(input, deserializerConfigurations);
    }

}
