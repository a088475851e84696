package com.melsaro.diagnostics.common.util.listenable;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to determine the difference in contents between two lists. When the difference is
 * determined for a list, the method is called that determines what is different in the new
 * list. For example, if the new list contains an entry that the old list did not contain, it
 * will be determined as a new entry in the difference list of listeners.
 */
public class ListDifferenceListenable<T> {
  private final ListListenable<T> listenable;

  public ListDifferenceListenable() {
    this(true);
  }

  public ListDifferenceListenable(boolean fireExistingOnAddListener) {
    listenable = new ListListenable<T>(fireExistingOnAddListener) {
      @Override
      public boolean handleException(CollectionChangeListener<T> setListener, Throwable t) {
        return ListDifferenceListenable.this.handleException(setListener, t);
      }
    };
  }

  public void addListener(CollectionChangeListener<T> outgoing) {
    listenable.addListener(outgoing);
  }

  /**
   * Removals fire before additions. Matching uses equals on a copy, so duplicates pair off one for
   * one: old [a,a] and new [a] gives one removed(a).
   */
  public void listChanged(List<T> onGraphList) {
    List<T> newContents = new ArrayList<T>(onGraphList);
    List<T> currentContents = getListenable().getCopyOfCurrentContents();
    for (T t : currentContents) {
      // contains and remove take the first equal element, so each old entry cancels at most one
      // new entry.
      if (newContents.contains(t)) { // yeah, this thing might be n squared, but it doesn't matter that much, so meh
        newContents.remove(t);
      } else {
        getListenable().getInputListener().removed(t);
      }
    }
    // The remaining entries are added in the order they appear in the new list.
    for (T t : newContents) {
      getListenable().getInputListener().added(t);
    }
  }

  public boolean removeListener(CollectionChangeListener<T> outgoing) {
    return listenable.removeListener(outgoing);
  }

  protected ListListenable<T> getListenable() {
    return listenable;
  }

  protected boolean handleException(CollectionChangeListener<T> outgoing, Throwable t) {
    LoggerManager.severe(ListDifferenceListenable.class, t, t);
    return true;
  }
}
