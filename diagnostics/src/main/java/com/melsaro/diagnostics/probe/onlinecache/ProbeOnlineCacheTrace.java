/*
 * Holds the online cache trace output: a PrintStream to a log file, a flag for full or light
 * tracing, and a flag for whether the tree is printed. The constructor opens the file under the
 * install directory's log folder, in a subfolder named after the first probe's id, or in the
 * working directory when no install directory is known. It then reads the mode properties. If
 * neither full nor light mode is set, the stream is dropped and tracing is disabled. println
 * writes only while a stream is set, so a null stream turns tracing off.
 */
package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.IOnlineCacheTrace;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMainModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public class ProbeOnlineCacheTrace implements IOnlineCacheTrace
{
  private PrintStream trace;
  private boolean isFull;

  // Whether the tree is printed as part of the tracing;
  // this is a detailed tracing of the system.
  protected boolean outputTree = false;

  public ProbeOnlineCacheTrace(PropertiesUtil properties, IMainModule mainModule, Logger logger)
  {
    // Default file name used when "probe.onlinecache.tracing.name" is not set.
    String traceFileName = properties.getProperty("probe.onlinecache.tracing.name", "online_cache.log");
    File installDir = mainModule.getModuleLoader().getInstallDir();

    try {
        if (null == installDir) {
            trace = new PrintStream(traceFileName);
        } else {
            // Only the first probe's id names the folder, so a module with several probes shares
            // one trace file.
            trace = new PrintStream(new File(installDir,
                "log" + File.separator + mainModule.getProbes()[0].getId() + File.separator + traceFileName));
        }
    } catch (FileNotFoundException fnfe) {
        trace = null;
        isFull = false;

        // The infrequent logger with a Long.MAX_VALUE interval keeps repeated failures from
        // flooding the log.
        InfrequentLogger.getInfrequentLogger(logger, "cache tracer failure", "cache tracer success", Long.MAX_VALUE).warning("Failed to open the trace file", fnfe);
    }

    if (properties.getProperty("online.cache.tracing.output.tree", false)) {
        outputTree = true;
    }

    // Full takes precedence when both flags are set; with neither set, the stream opened above is
    // discarded and isFull stays false.
    if (properties.getProperty("online.cache.tracing.full", false)) {
        isFull = true;
    } else if (properties.getProperty("online.cache.tracing.light", false)) {
        isFull = false;
    } else {
        trace = null;
        isFull = false;

        InfrequentLogger.getInfrequentLogger(logger, "cache tracer failure", "cache tracer success", Long.MAX_VALUE).warning("Invalid online cache tracer properties");
    }
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IOnlineCacheTrace#getOnlineCacheTrace()
   */
  public PrintStream getOnlineCacheTrace()
  {
    return trace;
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IOnlineCacheTrace#setOnlineCacheTrace(java.io.PrintStream)
   */
  public void setOnlineCacheTrace(PrintStream trace)
  {
    this.trace = trace;
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IOnlineCacheTrace#isFullTrace()
   */
  public boolean isFullTrace()
  {
    return isFull;
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IOnlineCacheTrace#setFullTrace(boolean)
   */
  public void setFullTrace(boolean isFull)
  {
    this.isFull = isFull;
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IOnlineCacheTrace#println(java.lang.Object)
   */
  public void println(Object message)
  {
    // A null stream, from a failed open, missing mode properties or setOnlineCacheTrace(null),
    // makes this a no-op.
    if(null != trace)
      trace.println(message);
  }

    public boolean isOutputTree() {
        return outputTree;
    }

    public void setOutputTree(boolean outputTree) {
        this.outputTree = outputTree;
    }
}
