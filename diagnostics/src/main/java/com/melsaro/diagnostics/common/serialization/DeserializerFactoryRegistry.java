/*
 * Service registry type for deserializer factories, with no members of its own.
 */
package com.melsaro.diagnostics.common.serialization;

import com.melsaro.diagnostics.common.design.ServiceRegistry;

public interface DeserializerFactoryRegistry extends ServiceRegistry<DeserializerFactory> {

}
