/*
 * Service registry type for serializer factories; it declares no members itself.
 */
package com.melsaro.diagnostics.common.serialization;

import com.melsaro.diagnostics.common.design.ServiceRegistry;

public interface SerializerFactoryRegistry extends
		ServiceRegistry<SerializerFactory> {

}
