package com.melsaro.diagnostics.common.stream;

import com.melsaro.diagnostics.common.design.ServiceRegistry;

/**
 * Registers all the StreamDecoder Factory
 * 
 *
 */
public interface StreamDecoderFactoryRegistry extends ServiceRegistry<StreamDecoderFactory> {

}
