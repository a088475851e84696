/*
 * Supplies ThriftCallProfileSerializer instances for the Thrift_CallProfile technology and
 * registers itself with the given registry during construction. createAdapter builds a new
 * serializer for each output stream, and the handled version it reports is the serializer's own
 * constant.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.serialization.SerializerFactory;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryRegistry;

import java.io.OutputStream;

/**
 *  Software responsible for creating instances of the Thrift Serialization CallProfile
 *
 *
 */
public class ThriftCallProfileSerializerFactory
    implements SerializerFactory {

    /**
     * Registry assigned in the constructor before this factory registers with it.
     */
    protected SerializerFactoryRegistry serializerFactoryRegistry;
    /**
     * Our Constructor
     * @param serializerFactoryRegistry
     */
    public ThriftCallProfileSerializerFactory(SerializerFactoryRegistry serializerFactoryRegistry){
        // our internal component
        this.serializerFactoryRegistry = serializerFactoryRegistry;
        // The log line comes before registration here, the reverse of the deserializer factory.
        // getSerializationTechnology returns a constant, so it can be called at this point.
        if  (Loggers.SERIALIZATION.isEnabledFor(3)) {
            Loggers.SERIALIZATION.info("ThriftCallProfileSerializerFactory - Registration to the Serializer Factory Registry - "+this.getSerializationTechnology());
        }
        // The registry receives this object before the constructor returns. A null registry throws
        // a NullPointerException here, after the log line.
        this.serializerFactoryRegistry.register(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melsaro.diagnostics.common.serialization.SerializerFactory#getHandledSerializeVersion()
     */
    @Override
    public Byte getHandledSerializeVersion() {
        return ThriftCallProfileSerializer.HANDLED_SERIALIZATION_VERSION;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melsaro.diagnostics.common.serialization.SerializerFactory#getSerializationTechnology()
     */
    @Override
    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_CallProfile;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melsaro.diagnostics.common.serialization.SerializerFactory#createAdapter(java.io.OutputStream)
     */
    @Override
    public Serializer createAdapter(OutputStream outputStream) {
        // Each call returns a new serializer with its own ThriftDataOut and protocol for the given
        // stream.
        return new ThriftCallProfileSerializer(outputStream);
    }

}
