/*
 * Writes LogMessage objects to an output stream in Thrift compact encoding. The constructor wraps
 * the stream once in a stream transport and a compact protocol. Each write call encodes one
 * message through ThriftLogMessage.write onto that same protocol, so successive messages are
 * appended back to back on the stream. Objects of any other type, and Thrift encoding failures,
 * are both logged through a throttled logger and reported as IOException.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.data.LogMessage;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;

public class ThriftLogMessageSerializer implements Serializer {
    TTransport transport;
    TProtocol protocol;
    /**
     * Returned by getHandledSerializeVersion and also by ThriftLogMessageSerializerFactory, so the
     * factory and the serializer it builds report the same version.
     */
    public static Byte HANDLED_SERIALIZATION_VERSION = 16;

    /**
     * The transport and protocol built here belong to this serializer for its whole life; the
     * stream itself is not closed or flushed anywhere in this class.
     */
    public ThriftLogMessageSerializer(OutputStream output) {
        this.transport = new TIOStreamTransport(output);
        this.protocol = new TCompactProtocol(transport);
    }


    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_LogMessage;
    }

    public Byte getHandledSerializeVersion() {
        return HANDLED_SERIALIZATION_VERSION;
    }

    public void write(Object objectToWrite) throws IOException {
        // The type check runs before any protocol call, so a rejected object leaves nothing on the
        // stream.
        if (!(objectToWrite instanceof LogMessage )) {
            String message = "ThriftLogMessageSerializer - Cannot write object other than LogMessage [";
            // The fixed prefix alone is passed to the throttled logger lookup, while the class
            // name is appended only to the logged and thrown text.
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message + objectToWrite.getClass() + "]");
            throw new IOException(message + objectToWrite.getClass() + "]");
        }

        try {
            ThriftLogMessage.write(this.protocol, (LogMessage) objectToWrite);
        } catch (TException e) {
            String message = "ThriftLogMessageSerializer - Unable to serialize LogMessage";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
            // The TException is kept as the cause, so callers that only handle IOException can
            // still reach the Thrift error.
            throw new IOException(message, e);
        }

    }

}
