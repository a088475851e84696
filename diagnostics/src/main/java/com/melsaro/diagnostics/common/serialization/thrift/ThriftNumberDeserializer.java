/*
 * Reads a log-message counter written by ThriftNumberSerializer from an input stream in Thrift
 * compact encoding. The stream version is taken from the SERIALIZATION_VERSION entry of the
 * configuration map when the deserializer is constructed. read refuses to decode when that version
 * is missing or below 16; otherwise it delegates to ThriftLogMessage.readLogMessageCounter on the
 * protocol built over the stream. Only the stream-based read works, and the byte-array variant
 * always throws.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;

public class ThriftNumberDeserializer implements Deserializer {

    TTransport transport;
    TProtocol protocol;
    /**
     * The version of the incoming stream, not of this class; it stays null when the configuration
     * did not supply a usable Byte.
     */
    Byte inputStreamSerializationVersion;
    public static Byte HANDLED_SERIALIZATION_VERSION = 16;

    public ThriftNumberDeserializer(InputStream input, Map<String, Object> deserializerConfigurations) {
        this.transport = new TIOStreamTransport(input);
        this.protocol = new TCompactProtocol(transport);
        try {
            // A missing key yields null. A value that is not a Byte throws ClassCastException, and
            // a null map throws NullPointerException; both are caught and turned into null.
            // Construction therefore never fails on bad configuration, and the error surfaces at
            // read time instead.
            this.inputStreamSerializationVersion = (Byte) deserializerConfigurations.get("SERIALIZATION_VERSION");
        } catch (Exception e) {
            inputStreamSerializationVersion = null;
        }
    }

    /**
     * Always throws, whatever the buffer holds; this deserializer only decodes from the stream
     * passed to its constructor.
     */
    public Object read(byte[] buffer) throws IOException {
        String message = "read(byte[] array) API is not supported for this deserializer [ThriftNumberDeserializer] - Use read() instead";
        Loggers.SERIALIZATION.severe(message);
        throw new IOException(message);
    }

    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_Short;
    }

    public Byte getHandledSerializeVersion() {
        return HANDLED_SERIALIZATION_VERSION;
    }

    public Object read() throws IOException {

        // With no known version the layout cannot be chosen, so reading stops here before any byte
        // is consumed.
        if (inputStreamSerializationVersion == null) {
            String message = "ThriftNumberDeserializer - Error while reading input serialization version - can not decode";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
            throw new IOException(message);
        }
        final Object returnObject;
        // Every version from 16 up is read with the same layout. For example, 16 or 20 decode
        // normally, while 15 falls to the unsupported branch.
        if (inputStreamSerializationVersion >= 16) {
            try {
                returnObject = ThriftLogMessage.readLogMessageCounter(this.protocol);
            } catch (TException e) {
                String message = "ThriftNumberDeserializer - Unable to deserialize the Counter of Log Messages";
                InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
                throw new IOException(message, e);
            }
        } else {
        	String message = "ThriftNumberDeserializer - Trying to deserialize using an unsupported Version[";
            // This branch is throttled daily, unlike the hourly throttle used by the other errors
            // in this class.
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.DAILY).severe(message + inputStreamSerializationVersion + "]");
            throw new IOException(message + inputStreamSerializationVersion + "]");
        }
        return returnObject;
    }

}
