package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.modules.monitoring.MonitorModule;

/**
 * A DiagnosticsProcess that also stops itself when a StateRunnable thread of the process has
 * restarted too many times.
 */
public abstract class DiagnosticsProcess15 extends DiagnosticsProcess {

    /**
     * @param properties The properties for this program.
     * @param monitorModule The monitor module for this process.
     */
    public DiagnosticsProcess15(PropertiesUtil properties, MonitorModule monitorModule) {
        super(properties, monitorModule);
        StateRunnable.setTooManyResetsShutdownHandler(this);
    }
}
