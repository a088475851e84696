package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.loader.IModule;

/**
 * A module that provide monitoring functionality.
 *
 */
public interface IMonitorModule extends IModule {
    
    /**
     * Gets the monitor.
     *
     * @return this monitor module's actual monitor
     */
    IMonitor getMonitor();
}
