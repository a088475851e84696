/*
 * Supplies the metrics-specific settings to the shared single-object Thrift decoding logic in
 * SingleObjectDecoder: the deserialization technology, the stream encoding it answers to, the
 * version byte it accepts and a name. The stream, deserializer map, properties and per-stream
 * configuration go straight to the superclass.
 */
package com.melsaro.neptune.common.stream.thrift.metrics;

import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.stream.thrift.SingleObjectDecoder;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.InputStream;
import java.util.Map;

/**
 * Simply decodes the thrift stream created by {@link MetricsEncoder}.
 * 
 */
public class MetricsDecoder extends SingleObjectDecoder {
  /**
   * Holds the same value as MetricsEncoder.HANDLED_SERIALIZATION_VERSION. Being public and
   * non-final, reassigning it changes what every instance reports.
   */
  public static Byte HANDLED_SERIALIZATION_VERSION = 0x10;

  public MetricsDecoder(DeserializerFactoryMap deserializerFactoryMap, InputStream stream, PropertiesUtil properties,
      Map<String, Object> configurationsMap) {
    super(deserializerFactoryMap, stream, properties, configurationsMap);
  }

  @Override
  public SerializationTechnology getObjectDeserializationTechnology() {
    return SerializationTechnology.Thrift_Metrics;
  }

  @Override
  protected String getDecoderName() {
    return "MetricsDecoder";
  }

  @Override
  public StreamEncoding getStreamEncoding() {
    return StreamEncoding.METRICS_THRIFT;
  }

  @Override
  public Byte getHandledSerializeVersion() {
    return HANDLED_SERIALIZATION_VERSION;
  }
}
