package com.melsaro.neptune.common.serialization.thrift.metrics;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;

/**
 * <p>Base implementation of {@link Deserializer } for {@link com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer }
 * instances.
 *
 * <p>Based on Thrift Technology with supported Serialization Version defined as {@link #HANDLED_SERIALIZATION_VERSION } and
 * created by the {@link com.melsaro.neptune.common.serialization.thrift.metrics.ThriftMetricsDeserializerFactory} with supported technology defined as
 * {@link com.melsaro.diagnostics.common.serialization.SerializationTechnology#Thrift_Metrics }.
 *
 */
public class ThriftMetricsDeserializer implements Deserializer {

    TProtocol protocol;
    TTransport transport;
    /**
     * Mutable public static; the factory reports the same field, so changing it changes both.
     */
    public static Byte HANDLED_SERIALIZATION_VERSION = 0x10;
    Byte inputStreamSerializationVersion;

    /**
     * The stream is wrapped in compact-protocol Thrift; the writer must use the same protocol.
     */
    public ThriftMetricsDeserializer(InputStream inputStream, Map<String, Object> configurationsMap) {
        transport = new TIOStreamTransport(inputStream);
        protocol = new TCompactProtocol(transport);
        try {
            // A missing key gives null and a non-Byte value fails the cast; either way read()
            // later refuses to decode.
            inputStreamSerializationVersion = (Byte) configurationsMap.get("SERIALIZATION_VERSION");
        } catch (Exception e) {
            //this should not happen ... If it does the deserializer will not try to read and will issue an error
            inputStreamSerializationVersion = null;
        }
    }

    @Override
    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_Metrics;
    }

    @Override
    public Byte getHandledSerializeVersion() {
        return HANDLED_SERIALIZATION_VERSION;
    }

    /**
     * Reads one MetricsContainer per call from the shared protocol, so calls must follow the order
     * in which objects were written.
     */
    @Override
    public Object read() throws IOException {
        /*
        if the input serialization version is supported - trying to read the serialized data
        otherwise - write a log whose content is static enough to avoid spamming and throw an IO Exception
         */
        if (inputStreamSerializationVersion == null) {
            String key = "ThriftMetricsDeserializer - Error while reading input serialization version - can not decode";
            // Logging is keyed by a fixed message so repeats are reported at most hourly.
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);
            throw new IOException(key);
        } else if (inputStreamSerializationVersion >= 16) {
            try {
                MetricsContainer result = new MetricsContainer();
                result.read(protocol);
                return result;
            } catch (TException e) {
                String key = "ThriftMetricsDeserializer - Unable to deserialize a ThriftMetricsDeserializer";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);
                throw new IOException(key, e);
            }
        } else {
            String key = "ThriftMetricsDeserializer - Trying to deserialize using an unsupported Version[";
            // The key leaves out the version so all unsupported versions share one daily log
            // entry.
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.DAILY).severe(key + inputStreamSerializationVersion + "]");
            throw new IOException(key+inputStreamSerializationVersion+"]");
        }
    }

    @Override
    public Object read(byte[] array) throws IOException {
        // Only stream reading is supported; byte arrays are always rejected.
        String err="read(byte[] array) API is not supported for this deserializer [ThriftMetricsDeserializer] - Use read() instead";
        Loggers.SERIALIZATION.severe(err);
        //throw an IO Exception with a static message
        throw new IOException(err);
    }
}
