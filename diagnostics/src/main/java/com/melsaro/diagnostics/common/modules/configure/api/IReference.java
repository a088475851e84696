/*
 * Reads, writes or disables the underlying setting a configuration item points to; each operation
 * may throw ConfigurationException.
 */
package com.melsaro.diagnostics.common.modules.configure.api;

import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;

public interface IReference {
    void setValue( Object newValue ) throws ConfigurationException;

    Object getValue() throws ConfigurationException;

    void disable() throws ConfigurationException;
}
