/*
 * Decoder for the instance-metrics Thrift stream. It inherits all decoding from
 * ObjectNumberedDecoder and supplies only the values that tie it to this stream: the
 * Thrift_InstanceMetrics deserialization technology, the INSTANCES_METRICS_THRIFT encoding, its
 * name and serialization version 16. InstancesMetricsDecoderFactory.createAdapter builds one per
 * input stream.
 */
package com.melsaro.neptune.common.stream.thrift.instances;

import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.stream.thrift.ObjectNumberedDecoder;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.InputStream;
import java.util.Map;

public class InstancesMetricsDecoder extends ObjectNumberedDecoder {

	/**
	 * Public and not final, so a change here is seen both by getHandledSerializeVersion and by the
	 * decoder factory, which reads this same field.
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION = Byte.valueOf((byte) 16);

	public InstancesMetricsDecoder(DeserializerFactoryMap deserializerFactoryMap, InputStream in, PropertiesUtil properties, Map<String, Object> configurationsMap) {
		super(deserializerFactoryMap, in, properties, configurationsMap);
	}

	public SerializationTechnology getObjectDeserializationTechnology() {
		return SerializationTechnology.Thrift_InstanceMetrics;
	}

	protected String getDecoderName() {
		return "InstancesMetricsDecoder";
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.INSTANCES_METRICS_THRIFT;
	}

	public Byte getHandledSerializeVersion() {
		return HANDLED_SERIALIZATION_VERSION;
	}

}
