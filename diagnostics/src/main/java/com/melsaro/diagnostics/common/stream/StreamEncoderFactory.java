package com.melsaro.diagnostics.common.stream;

import com.melsaro.diagnostics.common.design.AdapterFactory;
import com.melsaro.diagnostics.common.serialization.SerializationVersionHandler;

import java.io.OutputStream;

/*****************************************************************************************
 * <p>
 * Factory pattern for stream encoders.
 * </p>
 * <p/>
 *****************************************************************************************/
public interface StreamEncoderFactory extends AdapterFactory<StreamEncoder, OutputStream>, StreamEncodingSpecific, SerializationVersionHandler {

}
