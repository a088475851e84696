/*
 * Creates a MetricsDecoder for each stream tagged METRICS_THRIFT, and makes itself known by
 * registering with the decoder factory registry when it is constructed. The deserializer map and
 * properties given to the constructor are shared by every decoder it creates. Only the input
 * stream and the configuration map change from one call to the next.
 */
package com.melsaro.neptune.common.stream.thrift.metrics;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamDecoder;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactory;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactoryRegistry;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.stream.thrift.CallProfileNumberedDecoder;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.InputStream;
import java.util.Map;

public class MetricsDecoderFactory implements StreamDecoderFactory {
  protected DeserializerFactoryMap deserializerFactoryMap;
  protected PropertiesUtil properties;
  protected StreamDecoderFactoryRegistry streamDecoderFactoryRegistry;

  public MetricsDecoderFactory(StreamDecoderFactoryRegistry streamDecoderFactoryRegistry,
      DeserializerFactoryMap deserializerFactoryMap, PropertiesUtil properties) {
    this.streamDecoderFactoryRegistry = streamDecoderFactoryRegistry;
    streamDecoderFactoryRegistry.register(this);
    // The level check skips building the message string when logging at that level is off.
    if (Loggers.SERIALIZATION.isEnabledFor(3)) Loggers.SERIALIZATION
      .info("MetricsDecoderFactory - Registration to the Decoder Factory Registry - " + getStreamEncoding());
    this.deserializerFactoryMap = deserializerFactoryMap;
    this.properties = properties;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StreamDecoder createAdapter(InputStream stream, Map<String, Object> configurationsMap) {
    // Each call returns a new decoder bound to the given stream. Apart from this factory's map and
    // properties, decoders share no state.
    return new MetricsDecoder(deserializerFactoryMap, stream, properties, configurationsMap);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StreamEncoding getStreamEncoding() {
    // Same value that MetricsDecoder.getStreamEncoding returns for the decoders this factory
    // builds.
    return StreamEncoding.METRICS_THRIFT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Byte getHandledSerializeVersion() {
    return CallProfileNumberedDecoder.HANDLED_SERIALIZATION_VERSION;
  }
}
