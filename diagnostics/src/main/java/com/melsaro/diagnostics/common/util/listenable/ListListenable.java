/*
 * Keeps a list of current items and fans add, change and remove events out to registered
 * CollectionChangeListeners. Events enter through the listener returned by getInputListener, which
 * updates the item list and then notifies a snapshot of the outputs while holding this object's
 * lock. A newly added listener may first get an added call for each current item, in list order.
 * When a listener throws, handleException decides whether it stays registered.
 */
package com.melsaro.diagnostics.common.util.listenable;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A listener that allows notification of list items being added or removed.
 */
public class ListListenable<T> implements Listenable<CollectionChangeListener<T>> {
  private final CollectionChangeListener<T> input;
  private final Collection<CollectionChangeListener<T>> outputs = new ArrayList<CollectionChangeListener<T>>();
  /** The items currently being listenable. Used to notify new listeners. */
  private final List<T> items = new ArrayList<T>();
  /**
   * When true, addListener replays every entry in items to the new listener.
   */
  private final boolean fireExistingOnAddListener;

  /**
   * Create a new listenable that fires existing items.
   */
  public ListListenable() {
    this(true);
  }

  /**
   * @param fireExistingOnAddListener if when a new listener is added, if the construct will fire
   * all the events as if they had just occurred (in the order they originally occurred)
   */
  public ListListenable(boolean fireExistingOnAddListener) {
    this.fireExistingOnAddListener = fireExistingOnAddListener;
    input = createChangeListener();
  }

  public synchronized void addListener(CollectionChangeListener<T> outgoing) {
    if (outgoing == null) {
      throw new NullPointerException();
    }
    // Duplicates are not checked, so a listener added twice is notified twice per event.
    outputs.add(outgoing);
    if (!fireExistingOnAddListener) {
      return;
    }
    for (T t : items) {
      try {
        outgoing.added(t);
      } catch (Throwable thrown) {
        // A false result unregisters the listener and skips the rest of the replay; true moves on
        // to the next item.
        if (!handleException(outgoing, thrown)) {
          outputs.remove(outgoing);
          return;
        }
      }
    }
  }

  public CollectionChangeListener<T> getInputListener() {
    return input;
  }

  public synchronized boolean removeListener(CollectionChangeListener<T> outgoing) {
    if (outgoing == null) {
      throw new NullPointerException();
    }
    return outputs.remove(outgoing);
  }

  protected ChangeListener createChangeListener() {
    return new ChangeListener();
  }

  protected boolean handleException(CollectionChangeListener<T> outgoing, Throwable t) {
    LoggerManager.severe(SetListenable.class, t, t);
    return true;
  }

  /**
   * Returns a copy so callers can diff against it without holding the lock while the list goes on
   * changing.
   */
  List<T> getCopyOfCurrentContents() {
    return new ArrayList<T>(items);
  }

  protected class ChangeListener implements CollectionChangeListener<T> {

    public void added(T t) {
      synchronized (ListListenable.this) {
        items.add(t);
        // Iterating a copy lets handleException remove a listener inside the loop, and lets a
        // callback on this thread add or remove listeners (the lock is reentrant), without a
        // ConcurrentModificationException.
        for (Iterator<CollectionChangeListener<T>> it = new ArrayList<CollectionChangeListener<T>>(outputs).iterator(); it.hasNext(); ) {
          CollectionChangeListener<T> outgoing = it.next();
          try {
            outgoing.added(t);
          } catch (Throwable thrown) {
            if (!handleException(outgoing, thrown)) {
              outputs.remove(outgoing);
            }
          }
        }
      }
    }

    @Override
    public void changed(T oldItem, T newItem) {
      synchronized (ListListenable.this) {
        // Only the first equal oldItem is removed and newItem is appended, so a changed item moves
        // to the end; for items [a, b], changed(a, c) leaves [b, c].
        items.remove(oldItem);
        items.add(newItem);
        for (Iterator<CollectionChangeListener<T>> it = new ArrayList<CollectionChangeListener<T>>(outputs).iterator(); it.hasNext(); ) {
          CollectionChangeListener<T> outgoing = it.next();
          try {
            outgoing.changed(oldItem, newItem);
          } catch (Throwable thrown) {
            if (!handleException(outgoing, thrown)) {
              outputs.remove(outgoing);
            }
          }
        }
      }
    }

    public void removed(T t) {
      synchronized (ListListenable.this) {
        items.remove(t);
        for (Iterator<CollectionChangeListener<T>> it = new ArrayList<CollectionChangeListener<T>>(outputs).iterator(); it.hasNext(); ) {
          CollectionChangeListener<T> outgoing = it.next();
          try {
            outgoing.removed(t);
          } catch (Throwable thrown) {
            if (!handleException(outgoing, thrown)) {
              outputs.remove(outgoing);
            }
          }
        }
      }
    }

  }
}
