package com.melsaro.diagnostics.common.util.listenable;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.collections.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to determine the difference in contents between two lists of Pairs comprised of the left item that
 * can be compared and a right item. Otherwise its similar to ListDifference listenable.
 */
public class PairListDifferenceListenable<T extends Pair<?, ?>> {
  private final ListListenable<T> listenable;

  public PairListDifferenceListenable() {
    this(true);
  }

  public PairListDifferenceListenable(boolean fireExistingOnAddListener) {
    listenable = new ListListenable<T>(fireExistingOnAddListener) {
      @Override
      public boolean handleException(CollectionChangeListener<T> setListener, Throwable t) {
        return PairListDifferenceListenable.this.handleException(setListener, t);
      }
    };
  }

  public void addListener(CollectionChangeListener<T> outgoing) {
    listenable.addListener(outgoing);
  }

  /**
   * For each old entry, an exact equals match cancels out, a match on left alone fires changed,
   * and anything else fires removed; what is left of the new list fires added.
   */
  public void listChanged(List<T> onGraphList) {
    /*
     * new contents will get pruned down by removing all items that we also have
     * after this loop the list will have only things that we didn't have before
     */
    List<T> newContents = new ArrayList<T>(onGraphList);
    List<T> currentContents = getListenable().getCopyOfCurrentContents();

    for (T t : currentContents) {
      if (newContents.contains(t)) { // yeah, this thing might be n squared, but it doesn't matter that much, so meh
        newContents.remove(t);
      } else {
        boolean found = false;
        for (T item : newContents) {
          // The first new entry with an equal left value is taken, so with several candidates only
          // that one becomes the change.
          if (item.getLeft().equals(t.getLeft())) {
            // Found a replacement item
            getListenable().getInputListener().changed(t, item);
            // Safe only because the loop breaks right after the list is modified.
            newContents.remove(item);
            found = true;
            break;
          }
        }
        if (!found) {
          // The current item was not an updated, but was really removed
          getListenable().getInputListener().removed(t);
        }
      }
    }

    // At this point, any remaining new contents are truly new since they have not triggered a "changed" notification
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
    LoggerManager.severe(PairListDifferenceListenable.class, t, t);
    return true;
  }
}
