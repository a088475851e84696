/*
 * Builds MetricsEncoder instances for the METRICS_THRIFT encoding, and registers itself with the
 * encoder factory registry when it is constructed. Each createAdapter call wraps the given output
 * stream in a new encoder. Every encoder shares this factory's serializer map and properties.
 */
package com.melsaro.neptune.common.stream.thrift.metrics;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoder;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactory;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryRegistry;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.OutputStream;

public class MetricsEncoderFactory implements StreamEncoderFactory {
  protected StreamEncoderFactoryRegistry streamEncoderFactoryRegistry;
  protected SerializerFactoryMap serializerFactoryMap;
  protected PropertiesUtil properties;
  
  public MetricsEncoderFactory(StreamEncoderFactoryRegistry streamEncoderFactoryRegistry,
      SerializerFactoryMap serializerFactoryMap, PropertiesUtil properties) {
    this.streamEncoderFactoryRegistry = streamEncoderFactoryRegistry;
    // The log line runs before register, so it appears even if registration then throws.
    if (Loggers.SERIALIZATION.isEnabledFor(3)) Loggers.SERIALIZATION
      .info("MetricsEncoderFactory - Registration to the Encoder Factory Registry - " + getStreamEncoding());
    streamEncoderFactoryRegistry.register(this);
    this.serializerFactoryMap = serializerFactoryMap;
    this.properties = properties;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public StreamEncoder createAdapter(OutputStream stream) {
    // Each call binds a fresh encoder, with its own serializer, to the given stream.
    return new MetricsEncoder(serializerFactoryMap, stream, properties);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StreamEncoding getStreamEncoding() {
    return StreamEncoding.METRICS_THRIFT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Byte getHandledSerializeVersion() {
    // This reads the encoder's static field. Reassigning
    // MetricsEncoder.HANDLED_SERIALIZATION_VERSION therefore changes what this factory reports
    // too.
    return MetricsEncoder.HANDLED_SERIALIZATION_VERSION;
  }
}
