package com.melsaro.opal.capture.proxy;

/**
 * This is the interface of the local proxy class for capture
 * functionality.
 */
public interface ICLPCapture {
  /**
   * Mark the leaked object as leaked.
   *
   * @param snippetFields the identification object for the tag field used
   */
  void flagLeak(Object snippetFields);
}
