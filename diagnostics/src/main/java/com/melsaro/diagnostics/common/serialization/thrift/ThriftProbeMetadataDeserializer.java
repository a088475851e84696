/*
 * Reads one probe metadata record from an input stream in Thrift compact encoding and returns it
 * as a ProbeMetadataDTO. read first fills a ThriftProbeMetaDataDTO from the protocol, then copies
 * each field into the domain DTO, so callers only ever get the domain type. The configuration map
 * passed to the constructor is not consulted. Unlike ThriftNumberDeserializer, there is no stream
 * version check. The byte-array read always throws, so callers must use read().
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.data.ProbeMetadata;
import com.melsaro.diagnostics.common.data.ProbeMetadataDTO;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.thrift.ThriftProbeMetaDataDTO;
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

public class ThriftProbeMetadataDeserializer implements Deserializer {

    TTransport transport;
    TProtocol protocol;
    /**
     * Returned by getHandledSerializeVersion and by ThriftProbeMetadataDeserializerFactory.
     */
    public static Byte HANDLED_SERIALIZATION_VERSION = 16;

    /**
     * The configuration map is accepted to match the factory signature but is not stored or read.
     */
    public ThriftProbeMetadataDeserializer(InputStream input, Map<String, Object> deserializerConfigurations) {
        this.transport = new TIOStreamTransport(input);
        this.protocol = new TCompactProtocol(transport);
    }

    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_ProbeMetadata;
    }

    public Byte getHandledSerializeVersion() {
        return HANDLED_SERIALIZATION_VERSION;
    }

    /**
     * Always throws, whatever the buffer holds; decoding only works from the constructor's stream.
     */
    public Object read(byte[] buffer) throws IOException {
        String message = "read(byte[] array) API is not supported for this deserializer [ThriftProbeMetadataDeserializer] - Use read() instead";
        Loggers.SERIALIZATION.severe(message);
        throw new IOException(message);
    }

    public Object read() throws IOException {
        // A fresh Thrift DTO on every call, so no values from an earlier read carry into the next
        // one.
        ThriftProbeMetaDataDTO thriftProbeMetaDataDTO = new ThriftProbeMetaDataDTO();
        try {
            // Any Thrift failure, including a stream that ends mid-record, is rethrown below as
            // IOException with the TException as its cause.
            thriftProbeMetaDataDTO.read(this.protocol);
        } catch (TException e) {
            String message = "ThriftProbeMetadataDeserializer - Unable to deserialize a ProbeMetadata";
            InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, message, null, InfrequentLogger.HOURLY).severe(message);
            throw new IOException(message, e);
        }
        // The copy runs only after a complete, successful read, so a half-read record is never
        // returned.
        ProbeMetadata probeMetaData = copyThriftObjectToObject(thriftProbeMetaDataDTO);
        return probeMetaData;
    }

    /**
     * Field-by-field copy: a field added to the Thrift DTO is silently dropped here until a
     * matching setter call is added.
     */
    private ProbeMetadata copyThriftObjectToObject(ThriftProbeMetaDataDTO thriftObject) {
        ProbeMetadataDTO probeMetaData = new ProbeMetadataDTO();
        probeMetaData.setProbeName(thriftObject.getProbeName());
        probeMetaData.setVersionInfo(thriftObject.getVersionInfo());
        probeMetaData.setProbeOID(thriftObject.getProbeOID());
        probeMetaData.setProbeType(thriftObject.getProbeType());
        probeMetaData.setRunId(thriftObject.getRunId());
        probeMetaData.setProbeGroup(thriftObject.getProbeGroup());
        probeMetaData.setSystemGroup(thriftObject.getSystemGroup());
        probeMetaData.setHostname(thriftObject.getHostname());
        probeMetaData.setAppServerTopologyNII(thriftObject.getAppServerTopologyNII());
        probeMetaData.setVirtualizationNII(thriftObject.getVirtualizationNII());
        probeMetaData.setVerifyPort(thriftObject.getVerifyPort());
        probeMetaData.setProbeTime(thriftObject.getProbeTime());
        // The boolean flag is read through its is-prefixed getter, unlike the other fields.
        probeMetaData.setProbeRegisteringForDataPulls(thriftObject.isProbeRegisteringForDataPulls());
        return probeMetaData;
    }

}
