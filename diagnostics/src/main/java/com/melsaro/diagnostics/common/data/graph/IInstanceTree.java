/*
 * Declares a serializable tree container that also reports a thread name.
 */
package com.melsaro.diagnostics.common.data.graph;

public interface IInstanceTree extends ITreeContainer {

  public String getThreadName();
  
}
