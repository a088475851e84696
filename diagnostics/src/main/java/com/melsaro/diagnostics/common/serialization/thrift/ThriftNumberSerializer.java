/*
 * Writes a Short log-message counter to an output stream in Thrift compact encoding. One transport
 * and protocol are built over the stream in the constructor and reused for every write. Each write
 * delegates to ThriftLogMessage.writeLogMessageCounter. Input that is not a Short, and Thrift
 * failures, are both logged through a throttled logger and rethrown as IOException.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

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

public class ThriftNumberSerializer implements Serializer {
    TTransport transport;
    TProtocol protocol;
    /**
     * Returned by getHandledSerializeVersion and by ThriftNumberSerializerFactory.
     */
    public static Byte HANDLED_SERIALIZATION_VERSION = 16;

    public ThriftNumberSerializer(OutputStream output) {
        this.transport = new TIOStreamTransport(output);
        this.protocol = new TCompactProtocol(transport);
    }


    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_Short;
    }

    public Byte getHandledSerializeVersion() {
        return HANDLED_SERIALIZATION_VERSION;
    }

    public void write(Object objectToWrite) throws IOException {

        // Only a boxed Short is accepted; an Integer or Long holding the same number is rejected,
        // not narrowed.
        if (!(objectToWrite instanceof Short)) {
            String message = "ThriftNumberSerializer - Cannot write object other than Short [";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message + objectToWrite.getClass() + "]");
            throw new IOException(message + objectToWrite.getClass() + "]");
        }

        try {
            // ThriftNumberDeserializer reads this back with ThriftLogMessage.readLogMessageCounter
            // when the stream version is 16 or more.
            ThriftLogMessage.writeLogMessageCounter(this.protocol, (Short) objectToWrite);
        } catch (TException e) {
            String message = "ThriftNumberSerializer - Unable to serialize Log Messages counter";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
            // The TException stays attached as the cause of the IOException.
            throw new IOException(message, e);
        }

    }

}
