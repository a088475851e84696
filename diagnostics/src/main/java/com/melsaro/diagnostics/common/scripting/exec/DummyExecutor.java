/*
 * Stands in when no real script can run. run does nothing, and the object reports completion at
 * once with exit code 0, no output, no errors and no exception. It passes a null logger, which
 * none of its methods use.
 */
package com.melsaro.diagnostics.common.scripting.exec;

import java.util.Collections;
import java.util.List;

class DummyExecutor extends ScriptExecutor {
                    
    DummyExecutor(String scriptName) {
        super(scriptName, null);
    }
    
    public void run() {}
    public List<String>getErrors() { return Collections.emptyList(); }
    public Exception getException() { return null; }
    public int getExitCode() { return 0; }
    public List<String> getOutput() { return Collections.emptyList(); }
    public String getScriptName() { return scriptName; }
    public boolean hasCompleted() { return true; }
    public void stop() {}
    @Override
    public void terminate() {}
}
