package com.melsaro.diagnostics.common.util.listenable;

/**
 * Notified when items are added to or removed from a set
 */
public interface SetListener<T> {

  void added(T t);

  void removed(T t);

}
