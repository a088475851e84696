package com.melsaro.diagnostics.common.stream;

import com.melsaro.diagnostics.common.design.ServiceMap;

/**
 * StreamDecoderFactoryMap lets a caller retrieve a StreamDecoderFactory that has
 * been published to the ServiceMap using a streamEncoding.
 * 
 *
 */
public interface StreamDecoderFactoryMap extends ServiceMap<StreamDecoderFactory, StreamEncoding> {

}
