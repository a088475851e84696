/*
 * Factory that makes InstancesMetricsEncoder instances for the INSTANCES_METRICS_THRIFT encoding
 * and registers itself in the given StreamEncoderFactoryRegistry from its constructor.
 * createAdapter wraps each new output stream in a fresh encoder that shares the factory's
 * serializer map and properties.
 */
package com.melsaro.neptune.common.stream.thrift.instances;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoder;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactory;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryRegistry;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.OutputStream;

public class InstancesMetricsEncoderFactory implements StreamEncoderFactory {

	protected StreamEncoderFactoryRegistry streamEncoderFactoryRegistry;
	protected SerializerFactoryMap serializerFactoryMap;
	protected PropertiesUtil properties;
	
	public InstancesMetricsEncoderFactory(StreamEncoderFactoryRegistry streamEncoderFactoryRegistry, SerializerFactoryMap serializerFactoryMap, PropertiesUtil properties){
		this.streamEncoderFactoryRegistry = streamEncoderFactoryRegistry;
		// getStreamEncoding can be called this early because it returns a constant and reads no
		// field.
		if (Loggers.SERIALIZATION.isEnabledFor(3)){
			Loggers.SERIALIZATION.info("InstancesMetricsEncoderFactory - Registration to the Encoder Factory Registry - " + getStreamEncoding());
		}
		// Here logging comes before registration, the reverse of the decoder factory, and
		// serializerFactoryMap and properties are still unassigned when the registry receives this
		// factory.
		this.streamEncoderFactoryRegistry.register(this);
		this.serializerFactoryMap = serializerFactoryMap;
		this.properties = properties;
	}

	public StreamEncoder createAdapter(OutputStream newOut) {
		return new InstancesMetricsEncoder(this.serializerFactoryMap, newOut, properties);
	}

	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.INSTANCES_METRICS_THRIFT;
	}

	/**
	 * Reads the encoder's static field on each call, so it reports the same value as
	 * InstancesMetricsEncoder.getHandledSerializeVersion.
	 */
	public Byte getHandledSerializeVersion() {
		return InstancesMetricsEncoder.HANDLED_SERIALIZATION_VERSION;

	}
	
	
}
