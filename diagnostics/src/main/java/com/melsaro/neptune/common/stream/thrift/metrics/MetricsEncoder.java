/*
 * Writes metrics objects to an output stream through the serializer that SerializerFactoryMap
 * holds for the Thrift_Metrics technology. The constructor looks up that serializer and binds it
 * to the stream once. Every write then goes through encodeAndFinish, which takes the whole batch
 * in one call; the incremental encode and finish calls always throw UnsupportedOperationException.
 * A null or empty batch is skipped with a warning, and a write failure is logged and rethrown as
 * an IOException.
 */
package com.melsaro.neptune.common.stream.thrift.metrics;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.serialization.SerializerFactory;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoder;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Straightforward format of thrift serialized metrics objects.
 * 
 */
public class MetricsEncoder implements StreamEncoder {
  /**
   * Batch size above which encodeAndFinish logs a severe message.
   */
  private static final int MAX_OBJECTS_SIZE_IN_PACKET = 1;
  public static Byte HANDLED_SERIALIZATION_VERSION    = 0x10;

  protected final PropertiesUtil properties;

  protected Serializer serializer;

  public MetricsEncoder(SerializerFactoryMap serializerFactoryMap, OutputStream oStream,
      PropertiesUtil properties) {
    // This method is called from the constructor. A subclass override of
    // getObjectSerializationTechnology therefore runs before that subclass's own fields are
    // initialized.
    SerializerFactory objectsSerializerFactory =
      serializerFactoryMap.getService(getObjectSerializationTechnology());
    this.serializer = objectsSerializerFactory.createAdapter(oStream);
    this.properties = properties;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void encode(Object object) throws IOException {
    // Single-object encoding is refused, so callers must hand the full batch to encodeAndFinish.
    String errorMsg =
        "MetricsEncoder - encode API is not supported for this encoder - Use encodeAndFinish instead";
    Loggers.SERIALIZATION.severe(errorMsg);
    throw new UnsupportedOperationException(errorMsg);
  }

  @Override
  public void finish() throws IOException {
    String errorMsg =
        "MetricsEncoder - finish API is not supported for this encoder - Use encodeAndFinish instead";
    Loggers.SERIALIZATION.severe(errorMsg);
    throw new UnsupportedOperationException(errorMsg);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void encodeAndFinish(Collection<Object> objects) throws IOException {
    // A null or empty batch writes nothing and returns without error, so callers may pass an empty
    // collection.
    if (objects == null || objects.isEmpty() == true) {
      // No objects to encode
      String msg = "MetricsEncoder - Empty Packet: Doing nothing";
      InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, msg, null, InfrequentLogger.HOURLY)
      .warning(msg);
      // do nothing - return
      return;
    } else {
      // Validate the objects size
      if (objects.size() > MAX_OBJECTS_SIZE_IN_PACKET) {
        String msg =
            "MetricsEncoder - Too many Objects are waiting to be encoded - can't encode more than "
                + MAX_OBJECTS_SIZE_IN_PACKET + " Objects - will not be encoded";
        InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, msg, null,
            InfrequentLogger.HOURLY).severe(msg);
      }
    }

    try {
      // There'd better be only one
      for (Object object : objects) {
        serializer.write(object);
      }
    } catch (IOException e) {
      String msg =
          "MetricsEncoder - Unable to Encode the ProtocolIdentification Object - Stopping to encode";
      InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, msg, null,
          InfrequentLogger.HOURLY).severe(msg);
      throw new IOException(msg, e);
    }
  }

  /**
   * This value is the key the constructor uses to pick the serializer factory from
   * SerializerFactoryMap.
   */
  public SerializationTechnology getObjectSerializationTechnology() {
    return SerializationTechnology.Thrift_Metrics;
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
    return HANDLED_SERIALIZATION_VERSION;
  }
}
