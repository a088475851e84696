/*
 * Builds a ThriftLogMessageSerializer for each output stream it is given, and registers itself
 * with a SerializerFactoryRegistry as soon as it is constructed. The technology and version it
 * reports are the same constants the serializer it creates reports.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.serialization.SerializerFactory;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryRegistry;

import java.io.OutputStream;

/**
 * Responsible for creation of ThriftLogMessageSerializer objects.
 */
public class ThriftLogMessageSerializerFactory implements SerializerFactory {

    /**
     * Held only so the constructor can register with it; no other method here uses it.
     */
    protected SerializerFactoryRegistry serializerFactoryRegistry;

    public ThriftLogMessageSerializerFactory(SerializerFactoryRegistry serializerFactoryRegistry) {
        this.serializerFactoryRegistry = serializerFactoryRegistry;
        // The guard skips building the info string when that log level is off.
        if (Loggers.SERIALIZATION.isEnabledFor(3)) {
            Loggers.SERIALIZATION.info("ThriftLogMessageSerializerFactory - Registration to the Serializer Factory Registry - " + getSerializationTechnology());
        }
        // Registration comes after the log line here, so the message is written even if register
        // then throws.
        this.serializerFactoryRegistry.register(this);
    }

    public Byte getHandledSerializeVersion() {
        return ThriftLogMessageSerializer.HANDLED_SERIALIZATION_VERSION;
    }

    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_LogMessage;
    }

    /**
     * Each call makes a new serializer with its own transport and protocol; no protocol state is
     * shared between adapters.
     */
    public Serializer createAdapter(OutputStream output) {
        return new ThriftLogMessageSerializer(output);
    }

}
