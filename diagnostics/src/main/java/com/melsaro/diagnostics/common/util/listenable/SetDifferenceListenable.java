package com.melsaro.diagnostics.common.util.listenable;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used to determine the difference in contents between two sets. When the difference is
 * determined for a set, the method is called that determines what is different in the new
 * set. For example, if the new set contains an entry that the old set did not contain, it
 * will be determined as a new entry in the difference set of listeners.
 */
public class SetDifferenceListenable<T> {
  private final SetListenable<T> setListenable;

  public SetDifferenceListenable(boolean fireExistingOnAddListener) {
    setListenable = new SetListenable<T>(fireExistingOnAddListener) {
      @Override
      public boolean handleException(SetListener<T> setListener, Throwable t) {
        return SetDifferenceListenable.this.handleException(setListener, t);
      }
    };
  }

  public SetDifferenceListenable(SetListenable<T> listenable) {
    setListenable = listenable;
  }

  public SetDifferenceListenable() {
    this(true);
  }

  /**
   * Unlike the subclass, added calls fire while new contents are scanned, and removed calls fire
   * afterwards for what is left.
   */
  public void setChanged(Set<T> newSetContents) {
    // Works on a copy, so the entries still left after the scan are exactly the ones dropped.
    Set<T> currentContents = setListenable.getCopyOfCurrentContents();
    for (T t : newSetContents) {
      if (currentContents.contains(t)) {
        currentContents.remove(t);
      } else {
        setListenable.getInputListener().added(t);
      }
    }
    for (T t : currentContents) {
      setListenable.getInputListener().removed(t);
    }
  }

  public void listChanged(List<T> onGraphList) {
    HashSet<T> newSetContents = new HashSet<T>(onGraphList);
    // A list with duplicates, such as [a,a], is rejected instead of collapsing to a set.
    if (newSetContents.size() != onGraphList.size()) {
      throw new IllegalArgumentException("List contents are not unique, unable to convert to set");
    }
    setChanged(newSetContents);
  }

  protected boolean handleException(SetListener<T> outgoing, Throwable t) {
    LoggerManager.severe(SetDifferenceListenable.class, t, t);
    return true;
  }

  public void addListener(SetListener<T> outgoing) {
    setListenable.addListener(outgoing);
  }

  public boolean removeListener(SetListener<T> outgoing) {
    return setListenable.removeListener(outgoing);
  }

  protected SetListenable<T> getSetListenable() {
    return setListenable;
  }
}
