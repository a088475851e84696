/*
 * Builds a ThriftNumberSerializer for each output stream and registers itself with a
 * SerializerFactoryRegistry when it is constructed. The technology and version it reports are
 * taken from the serializer it creates.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.serialization.SerializerFactory;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryRegistry;

import java.io.OutputStream;

/**
 * Responsible for creation of ThriftNumberSerializer objects.
 */
public class ThriftNumberSerializerFactory implements SerializerFactory {

    /**
     * Held only so the constructor can register with it; no other method here uses it.
     */
    protected SerializerFactoryRegistry serializerFactoryRegistry;

    public ThriftNumberSerializerFactory(SerializerFactoryRegistry serializerFactoryRegistry) {
        this.serializerFactoryRegistry = serializerFactoryRegistry;
        // The guard skips building the info string when that log level is off.
        if (Loggers.SERIALIZATION.isEnabledFor(3)) {
            Loggers.SERIALIZATION.info("ThriftNumberSerializerFactory - Registration to the Serializer Factory Registry - " + getSerializationTechnology());
        }
        // Registration comes after the log line, as in the log-message serializer factory.
        this.serializerFactoryRegistry.register(this);
    }

    public Byte getHandledSerializeVersion() {
        return ThriftNumberSerializer.HANDLED_SERIALIZATION_VERSION;
    }

    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_Short;
    }

    /**
     * Each call returns a new serializer with its own protocol over the given stream.
     */
    public Serializer createAdapter(OutputStream output) {
        return new ThriftNumberSerializer(output);
    }

}
