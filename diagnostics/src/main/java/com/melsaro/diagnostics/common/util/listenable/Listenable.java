package com.melsaro.diagnostics.common.util.listenable;

/**
 * A listenable instance, to allow for the publisher-subscriber pattern
 */
public interface Listenable<T> {

  /**
   * Adds the Listener
   */
  void addListener(T outgoing);

  /**
   * Removes the Listener
   * @param outgoing the listener object
   * @return true if the listener was removed, false if unchanged
   */
  boolean removeListener(T outgoing);
}
