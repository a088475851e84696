package com.melsaro.diagnostics.common.stream;

import com.melsaro.diagnostics.common.design.ServiceMap;

/**
 * StreamEncoderFactoryMap lets a caller retrieve a StreamEncoderFactory that has
 * been published to the ServiceMap using a streamEncoding.
 * 
 *
 */
public interface StreamEncoderFactoryMap extends ServiceMap<StreamEncoderFactory, StreamEncoding> {

}
