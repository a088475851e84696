package com.melsaro.diagnostics.common.stream;

import com.melsaro.diagnostics.common.design.ConfigurableAdapterFactory;
import com.melsaro.diagnostics.common.serialization.SerializationVersionHandler;

import java.io.InputStream;
import java.util.Map;

/******************************************************************************
 * <p/>
 * <p>Factory pattern for stream decoders
 * </p>
 *
 *****************************************************************************/
public interface StreamDecoderFactory extends ConfigurableAdapterFactory<StreamDecoder, InputStream, Map<String, Object>>, StreamEncodingSpecific, SerializationVersionHandler {

}
