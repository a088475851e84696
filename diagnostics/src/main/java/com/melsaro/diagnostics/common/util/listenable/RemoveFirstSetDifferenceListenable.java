/*
 * Diffs a new set against the current contents, sending removed for every vanished item before
 * added for every new one.
 */
package com.melsaro.diagnostics.common.util.listenable;

import java.util.HashSet;
import java.util.Set;

/**
 * Very similar to SetDifferenceListenable class, however all removed items are notified first, then the
 * added items are notified.
 */
public class RemoveFirstSetDifferenceListenable<T> extends SetDifferenceListenable<T> {
  public RemoveFirstSetDifferenceListenable(boolean fireExistingOnAddListener) {
    super(fireExistingOnAddListener);
  }

  public RemoveFirstSetDifferenceListenable() {
    this(true);
  }

  @Override
  public void setChanged(Set<T> newSetContents) {
    Set<T> newContents = new HashSet<T>(newSetContents);
    Set<T> currentContents = getSetListenable().getCopyOfCurrentContents();
    // For current {a, b} and new {b, c}, this loop sends removed(a) and prunes b from the copy,
    // then the next loop sends added(c).
    for (T t : currentContents) {
      if (newContents.contains(t)) {
        newContents.remove(t);
      } else {
        getSetListenable().getInputListener().removed(t);
      }
    }
    for (T t : newContents) {
      getSetListenable().getInputListener().added(t);
    }
  }
}
