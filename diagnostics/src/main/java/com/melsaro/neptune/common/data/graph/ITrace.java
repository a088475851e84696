/*
 * Declares access to a trace PrintStream and a full-trace flag, plus printing and an output-tree
 * query.
 */
package com.melsaro.neptune.common.data.graph;

import java.io.PrintStream;

public interface ITrace {

	public PrintStream getTrace();

	public void setTrace(PrintStream trace);

	public boolean isFullTrace();

	public void setFullTrace(boolean fullTrace);

	public void println(Object o);

	public boolean isOutputTree();


}
