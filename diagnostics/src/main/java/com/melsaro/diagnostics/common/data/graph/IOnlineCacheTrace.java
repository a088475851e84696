package com.melsaro.diagnostics.common.data.graph;

import java.io.PrintStream;

/**
 *
 * This interface allows access to the PrintStream necessary for caching to be traceable.
 *
 */
public interface IOnlineCacheTrace
{

    /**
     * Stream that cache trace output goes to.
     */
    public PrintStream getOnlineCacheTrace();

    public void setOnlineCacheTrace(PrintStream stream);

    boolean isFullTrace();

    void setFullTrace(boolean fullTrace);

    void println(Object object);

    boolean isOutputTree();
}
