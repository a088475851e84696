/*
 * Encoder for the instance-metrics Thrift stream. It relies on ObjectNumberedEncoder for the
 * writing and sets only the stream-specific values: the technology, encoding, name, version 16 and
 * a capped packet size.
 */
package com.melsaro.neptune.common.stream.thrift.instances;

import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.stream.thrift.ObjectNumberedEncoder;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.OutputStream;

public class InstancesMetricsEncoder extends ObjectNumberedEncoder {

	public static Byte HANDLED_SERIALIZATION_VERSION = Byte.valueOf((byte) 16);

	public InstancesMetricsEncoder(SerializerFactoryMap dataSerializerManager, OutputStream out, PropertiesUtil properties) {
		super(dataSerializerManager, out, properties);
		// Caps the configured packet size at 1000, with 250 passed as the fallback. A setting of
		// 400 stays 400, and one of 5000 becomes 1000. This runs after super, so it replaces any
		// maxPacketSize the parent constructor set.
		this.maxPacketSize = Math.min(properties.getProperty("instance_metrics.packet.size", 250), 1000);
	}

	public SerializationTechnology getObjectSerializationTechnology() {
		return SerializationTechnology.Thrift_InstanceMetrics;
	}

	protected String getEncoderName() {
		return "InstancesMetricsEncoder";
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.INSTANCES_METRICS_THRIFT;
	}

	public Byte getHandledSerializeVersion() {
		return HANDLED_SERIALIZATION_VERSION;
	}

}
