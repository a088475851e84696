/*
 * Registry that encoder factories such as CallProfileNumberedEncoderFactory join on construction.
 */
package com.melsaro.diagnostics.common.stream;

import com.melsaro.diagnostics.common.design.ServiceRegistry;

public interface StreamEncoderFactoryRegistry extends ServiceRegistry<StreamEncoderFactory> {

}
