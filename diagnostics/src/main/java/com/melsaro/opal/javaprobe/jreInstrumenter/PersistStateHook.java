/*
 * Shutdown hook that main registers with Runtime so that, at exit, the tool's known JVMs are
 * written to the persistence file; I/O failures are only printed.
 */
package com.melsaro.opal.javaprobe.jreInstrumenter;

import java.io.File;
import java.io.IOException;

class PersistStateHook extends Thread {

    private final File persistence;
    private final ProbeConfigurationTool pct;
    
    public void run() {
        try {
            pct.persistState(persistence);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    PersistStateHook(File persistence, ProbeConfigurationTool pct) {
        this.persistence = persistence;
        this.pct = pct;
        initialize();
    }

    private final void initialize() {
	}

}
