/*
 * Opens a trace file for the probe and uses properties to choose full tracing, light tracing or
 * none, then exposes the stream and flags to callers. The constructor opens the file first and
 * reads the mode flags afterwards. If neither mode is enabled, it closes the stream and leaves it
 * null, so callers must check getTrace for null. println writes only while a stream is open, and
 * the setters let callers replace the stream and flags after construction.
 */
package com.melsaro.neptune.probe;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.neptune.common.data.graph.ITrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public class ProbeTrace implements ITrace {

    public static final String TRACE_LIGHT_PROPERTY_NAME = "probe.tracing.light";
    public static final String TRACE_FULL_PROPERTY_NAME = "probe.tracing.full";
    public static final String TRACE_OUTPUT_TREE_PROPERTY_NAME = "probe.tracing.output.tree";

    private PrintStream trace;
    private boolean isFull;
    protected boolean outputTree = false;

    public ProbeTrace(PropertiesUtil properties, IMainModule mainModule, Logger logger) {
        // Falls back to probe_trace.log when no name is configured.
        String traceFileName = properties.getProperty("probe.tracing.name", "probe_trace.log");
        File installDir = mainModule.getModuleLoader().getInstallDir();
        try {
            // With no install directory, the name resolves against the working directory;
            // otherwise the path is log/<probe id>/<name> under the install directory. PrintStream
            // does not create missing directories, so a missing log/<probe id> folder ends in the
            // catch below.
            if (null == installDir) {
                trace = new PrintStream(traceFileName);
            }
            else {
                trace = new PrintStream(new File(installDir, "log" + File.separator + mainModule.getProbeId() + File.separator + traceFileName));
            }
        }
        catch (FileNotFoundException fnfe) {
            // Leaves the stream null so println becomes a no-op, and logs the warning through an
            // InfrequentLogger.
            trace = null;
            isFull = false;
            InfrequentLogger.getInfrequentLogger(logger, "cache tracer failure", "cache tracer success", Long.MAX_VALUE).warning("Failed to open the trace file", fnfe);
        }
        // The tree flag is read whether or not the file opened.
        if (properties.getProperty(TRACE_OUTPUT_TREE_PROPERTY_NAME, false)) {
            outputTree = true;
        }
        // Full takes precedence: if both the full and light properties are true, isFull ends up
        // true.
        if (properties.getProperty(TRACE_FULL_PROPERTY_NAME, false)) {
            isFull = true;
        }
        else if (properties.getProperty(TRACE_LIGHT_PROPERTY_NAME, false)) {
            isFull = false;
        }
        else {
            // With neither mode enabled, the stream that was just opened is closed and dropped, so
            // tracing is off even though the file was created.
            if (null != trace) {
                trace.close();
            }
            trace = null;
            isFull = false;
            InfrequentLogger.getInfrequentLogger(logger, "probe tracer failure", "probe tracer success", Long.MAX_VALUE).warning("Invalid probe tracer properties");
        }
    }

    /**
     * @return the trace
     */
    public PrintStream getTrace() {
        return trace;
    }

    /**
     * @param trace the trace to set
     */
    public void setTrace(PrintStream trace) {
        this.trace = trace;
    }

    /**
     * @return the isFull
     */
    public boolean isFullTrace() {
        return isFull;
    }

    /**
     * @param isFull the isFull to set
     */
    public void setFullTrace(boolean isFull) {
        this.isFull = isFull;
    }

    /**
     * Ignores the message when no stream is open, so callers need no null check.
     */
    public void println(Object message) {
        if (null != trace) {
            trace.println(message);
        }
    }


    /**
     * @return the outputTree
     */
    public boolean isOutputTree() {
        return outputTree;
    }

    /**
     * @param outputTree the outputTree to set
     */
    public void setOutputTree(boolean outputTree) {
        this.outputTree = outputTree;
    }

}
