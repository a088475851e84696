package com.melsaro.diagnostics.ec.api;

/**
 * interface to a listener for Fragment Instances
 */
public interface IFragmentInstanceListener {
  /**
   * Called once a fragment instance has completed.
   */
  public void fragmentInstanceDone(IFragmentNode fragment);
}
