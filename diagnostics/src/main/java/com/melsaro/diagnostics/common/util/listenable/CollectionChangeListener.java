package com.melsaro.diagnostics.common.util.listenable;

/**
 * An interface that is notified of item changes in a collections list.
 */
public interface CollectionChangeListener<T> extends SetListener<T> {

  /**
   * Indicate to this listener that {@code oldItem} has been updated to {@code newItem}.
   * @param oldItem the item before the change
   * @param newItem the item after the change
   */
  void changed(T oldItem, T newItem);

}
