/*
 * Configuration store that can also load a single configuration item by its property key.
 */
package com.melsaro.diagnostics.common.modules.configure.api;

public interface IConfigurationItemStore extends IConfigurationStore {

    IConfigurationItem loadConfigurationItem( String propertyKey );
}
