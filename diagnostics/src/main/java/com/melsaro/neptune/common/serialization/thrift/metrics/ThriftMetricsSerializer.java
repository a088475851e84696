/*
 * Writes MetricsContainer objects to an output stream with Thrift's compact protocol, the same
 * protocol ThriftMetricsDeserializer reads with. The transport and protocol are built once per
 * stream in the constructor and reused by every write. Objects of other types are rejected, and
 * Thrift write errors are turned into IOException after an hourly-limited severe log entry.
 */
package com.melsaro.neptune.common.serialization.thrift.metrics;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;

/**
 * <p>Base Implementation of {@link Serializer} for {@link com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer}
 *
 * <p>UnderLying technology is based on Thrift and supported version is defined by HANDLED_SERIALIZATION_VERSION.
 */
public class ThriftMetricsSerializer implements Serializer {
    TProtocol protocol;
    TTransport transport;
    /**
     * 0x10 is 16, the same value ThriftMetricsDeserializer handles and that
     * ConverterResponseToRemoteListener sets as its serialization version.
     */
    public static Byte HANDLED_SERIALIZATION_VERSION = 0x10;

    public ThriftMetricsSerializer(OutputStream outputStream) {
        transport = new TIOStreamTransport(outputStream);
        // The protocol must match the reader's TCompactProtocol, or the bytes written here cannot
        // be decoded there.
        protocol = new TCompactProtocol(transport);
    }

    @Override
    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_Metrics;
    }

    @Override
    public Byte getHandledSerializeVersion() {
        return HANDLED_SERIALIZATION_VERSION;
    }

    @Override
    public void write(Object object) throws IOException {
        try {
            if (object instanceof MetricsContainer) {
                ((MetricsContainer) object).write(protocol);
            }
            else {
                String key="ThriftMetricsSerializer - Cannot write object other than ThriftMetricsContainer [";
                // The rate limit is keyed on the fixed text only, so every rejected class shares
                // one hourly limiter while the class name appears just in the message.
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION ,key ,null,InfrequentLogger.HOURLY).severe(key + object.getClass() + "]");
                throw new IOException(key + object.getClass() + "]");
            }
        } catch (TException e) {
            String key= "ThriftMetricsSerializer - Unable to serialize ThriftMetricsContainer";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION ,key ,null,InfrequentLogger.HOURLY).severe(key);
            throw new IOException(key, e);
        }
    }

}
