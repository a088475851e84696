/*
 * Factory that makes InstancesMetricsDecoder instances for the INSTANCES_METRICS_THRIFT encoding.
 * Its constructor registers it in the given StreamDecoderFactoryRegistry, so creating the factory
 * is enough to make it known there. createAdapter then builds one decoder per input stream,
 * passing on the stored deserializer map and properties together with that call's configurations
 * map.
 */
package com.melsaro.neptune.common.stream.thrift.instances;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamDecoder;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactory;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactoryRegistry;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.InputStream;
import java.util.Map;

public class InstancesMetricsDecoderFactory implements StreamDecoderFactory {

	protected StreamDecoderFactoryRegistry streamDecoderFactoryRegistry;
	protected DeserializerFactoryMap deserializerFactoryMap;
	protected PropertiesUtil properties;
	
	public InstancesMetricsDecoderFactory(StreamDecoderFactoryRegistry streamDecoderFactoryRegistry, DeserializerFactoryMap deserializerFactoryMap, PropertiesUtil properties){
		this.streamDecoderFactoryRegistry = streamDecoderFactoryRegistry;
		// Registration comes before deserializerFactoryMap and properties are assigned below, so
		// those two fields are still null at the moment the registry receives this factory.
		this.streamDecoderFactoryRegistry.register(this);
		// The info message, including its string concatenation, is only produced when the
		// serialization logger passes this level check.
		if (Loggers.SERIALIZATION.isEnabledFor(3)){
			Loggers.SERIALIZATION.info("InstancesMetricsDecoderFactory - Registration to the Decoder Factory Registry - " + getStreamEncoding());
		}
		this.deserializerFactoryMap = deserializerFactoryMap;
		this.properties = properties;
	}

	public StreamDecoder createAdapter(InputStream in, Map<String, Object> configurationsMap) {
		return new InstancesMetricsDecoder(this.deserializerFactoryMap, in, properties, configurationsMap);
	}

	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.INSTANCES_METRICS_THRIFT;
	}

	/**
	 * Reads the decoder's static field on each call, so it always reports the same value as
	 * InstancesMetricsDecoder.getHandledSerializeVersion.
	 */
	public Byte getHandledSerializeVersion() {
		return InstancesMetricsDecoder.HANDLED_SERIALIZATION_VERSION;

	}

}
