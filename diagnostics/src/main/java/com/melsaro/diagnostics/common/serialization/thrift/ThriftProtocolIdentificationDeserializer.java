/*
 * Reads one protocol identification record from an input stream in Thrift compact encoding and
 * returns it as a ProtocolIdentificationDTO. read fills a ThriftProtocolIdentificationDTO from the
 * protocol, then copies the handshake id and protocol version into the domain DTO. The
 * configuration map is ignored, and no stream version check is made. The byte-array read always
 * throws.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.data.ProtocolIdentification;
import com.melsaro.diagnostics.common.data.ProtocolIdentificationDTO;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.thrift.ThriftProtocolIdentificationDTO;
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

public class ThriftProtocolIdentificationDeserializer implements Deserializer {

    TTransport transport;
    TProtocol protocol;
    /**
     * Returned by getHandledSerializeVersion; no version is checked against it when reading.
     */
    public static Byte HANDLED_SERIALIZATION_VERSION = 16;

    /**
     * The configuration map is accepted to match the factory signature but is not stored or read.
     */
    public ThriftProtocolIdentificationDeserializer(InputStream input, Map<String, Object> deserializerConfigurations) {
        this.transport = new TIOStreamTransport(input);
        this.protocol = new TCompactProtocol(transport);
    }

    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_ProtocolIdentification;
    }

    /**
     * Always throws, whatever the buffer holds; callers must use read().
     */
    public Object read(byte[] buffer) throws IOException {
        String message = "read(byte[] array) API is not supported for this deserializer [ThriftProtocolIdentificationDeserializer] - Use read() instead";
        Loggers.SERIALIZATION.severe(message);
        throw new IOException(message);
    }

    public Byte getHandledSerializeVersion() {
        return HANDLED_SERIALIZATION_VERSION;
    }

    public Object read() throws IOException {
        // A new Thrift DTO per call, so values from an earlier record cannot leak into this one.
        ThriftProtocolIdentificationDTO thriftProtocolIdentificationDTO = new ThriftProtocolIdentificationDTO();
        try {
            // A Thrift failure, such as a truncated stream, is rethrown below as IOException with
            // the TException kept as its cause.
            thriftProtocolIdentificationDTO.read(this.protocol);
        } catch (TException e) {
            String message = "ThriftProtocolIdentificationDeserializer - Unable to deserialize a ProtocolIdentification";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
            throw new IOException(message, e);
        }
        // The copy runs only after a complete read, so a partly decoded record is never returned.
        ProtocolIdentification protocolIdentification = copyThriftObjectToObject(thriftProtocolIdentificationDTO);
        return protocolIdentification;
    }

    /**
     * Copies only the handshake id and protocol version; any other field on the Thrift DTO is
     * dropped.
     */
    private ProtocolIdentification copyThriftObjectToObject(ThriftProtocolIdentificationDTO thriftObject) {
        ProtocolIdentificationDTO protocolIdentification = new ProtocolIdentificationDTO();
        protocolIdentification.setHandshakeId(thriftObject.getHandshakeId());
        protocolIdentification.setProtocolVersion(thriftObject.getProtocolVersion());
        return protocolIdentification;
    }

}
