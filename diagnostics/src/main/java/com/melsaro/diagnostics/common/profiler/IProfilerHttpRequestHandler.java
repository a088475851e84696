package com.melsaro.diagnostics.common.profiler;

import com.melsaro.diagnostics.common.io.profiler.IAppCriticData;

/**
 * Implemented by handlers whose profile data source can be swapped after construction.
 */
public interface IProfilerHttpRequestHandler {

    /**
     * Sets the profile data source of the handler
     * @param profileSource profile data source
     */
    void setProfileSource(IAppCriticData profileSource);
}
