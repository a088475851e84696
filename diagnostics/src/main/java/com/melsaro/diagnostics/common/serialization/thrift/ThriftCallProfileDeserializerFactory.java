/*
 * Supplies ThriftCallProfileDeserializer instances for the Thrift_CallProfile technology and
 * registers itself with the given registry during construction. The registry can then select this
 * factory, and createAdapter builds a fresh deserializer for each input stream together with that
 * stream's configuration map.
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
 * Responsible for creating instances of the Thrift Deserialization CallProfile
 *
 *
 */
public class ThriftCallProfileDeserializerFactory
    implements DeserializerFactory {

    /**
     * Registry this factory registers itself with in the constructor.
     */
    protected DeserializerFactoryRegistry deserializerFactoryRegistry;

    /**
     * Our Constructor
     * @param deserializerFactoryRegistry
     */
    public ThriftCallProfileDeserializerFactory(DeserializerFactoryRegistry deserializerFactoryRegistry){
        // our internal component
        this.deserializerFactoryRegistry = deserializerFactoryRegistry;
        // Registration happens inside the constructor, so the registry receives this object before
        // the constructor finishes; the field is assigned just before. A null registry throws a
        // NullPointerException here.
        this.deserializerFactoryRegistry.register(this);
        if  (Loggers.SERIALIZATION.isEnabledFor(3)) {
            Loggers.SERIALIZATION.info("ThriftCallProfileDeserializerFactory - Registration to the Deserializer Factory Registry - "+this.getSerializationTechnology());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melsaro.diagnostics.common.serialization.DeserializerFactory#getHandledSerializeVersion()
     */
    @Override
    public Byte getHandledSerializeVersion() {
        return ThriftLogMessageDeserializer.HANDLED_SERIALIZATION_VERSION;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melsaro.diagnostics.common.serialization.DeserializerFactory#getSerializationTechnology()
     */
    @Override
    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_CallProfile;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melsaro.diagnostics.common.serialization.DeserializerFactory#createAdapter(java.io.InputStream, java.util.Map)
     */
    @Override
    public Deserializer createAdapter(InputStream inputStream,
            Map<String, Object> configurationsMap) {
        // Builds a new deserializer on each call, so each stream gets its own DataIn and protocol.
        // The map must hold SERIALIZATION_VERSION, or the returned deserializer fails on its first
        // read().
        return new ThriftCallProfileDeserializer( inputStream, configurationsMap );
    }

}
