package com.melsaro.diagnostics.common.logging;

import com.melsaro.diagnostics.common.loader.IModule;

/**
 * The module that installs the process-wide LogFactory.
 */
public interface ILoggerModule extends IModule {

    /**
     * @return the LogFactory this module installed, or null if it could not build one.
     */
    public LogFactory getLogFactory();
}
