package com.melsaro.diagnostics.common.util.listenable;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.util.ExceptionStackTraceFormatter;
import com.melsaro.diagnostics.common.util.Version;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to make it easy to fan out events to listeners. This class is built
 * based on a java interface with the methods being void. Unlike the MultiListener
 * there is some state kept around which is the previous invocation of this interface
 *
 * All listeners are stored by weak reference.
 */
public class EventListenable<T> implements Listenable<T> {
  /**
   * Listeners are held only weakly, so a listener nobody else references is dropped and counted as
   * an error rather than kept alive.
   */
  private final Class<T> iface;
  private final T input;
  private final Collection<WeakReference<T>> outputs = new ArrayList<WeakReference<T>>();
  /**
   * Insertion order is kept so replay to a new listener runs the methods in the order they were
   * first called.
   */
  private final Map<Method, List<Object[]>> lastValues = new LinkedHashMap<Method, List<Object[]>>();
  private final int numberPreviousValuesToCache;
  private final Set<Method> uncachedInterfaceMethods = new HashSet<Method>();
  private LongCounterMetric numErrors = new LongCounterMetric("GC'd listeners",
      "GC'd listeners", "Number of listeners GC'd before they were properly removed");
  /**
   * Filled only for development builds with assertions on, so lookups elsewhere may return null.
   */
  private final HashMap<WeakReference<T>, String> referenceStackTraces = new HashMap<WeakReference<T>, String>();
  /**
   * Bumped on every add, remove or clear so dispatch can tell whether its snapshot of listeners
   * has gone stale.
   */
  private int modificationCount = 0;

  /**
   * @param iface                        the java class that has all the methods that will be invoked
   * @param numberPreviousValuesToCache  how many previous parameters to cache and replay. If 0 than none of the state
   *                                     will be cached and replayed.
   */
  public EventListenable(Class<T> iface, int numberPreviousValuesToCache) {
    this.iface = iface;
    this.numberPreviousValuesToCache = numberPreviousValuesToCache;
    if (numberPreviousValuesToCache < 0) {
      throw new IllegalArgumentException("numberPreviousValuesToCache must be >= 0, not " +
        numberPreviousValuesToCache);
    }

    // Only methods declared directly on the interface are checked, and each must be void because
    // the proxy always returns null.
    for (Method m : iface.getDeclaredMethods()) {
      if (m.getReturnType() != void.class) {
        throw new IllegalArgumentException("Cannot multi-dispatch non-void methods");
      }
      if (numberPreviousValuesToCache > 0) {
        Class[] parameters = m.getParameterTypes();
        for (Class parameter : parameters) {
          // Any EventObject parameter excludes the whole method from caching, even if its other
          // parameters could be kept.
          if (EventObject.class.isAssignableFrom(parameter)) {
            /**
             * EventObjects are often a parameter to the event, and they may contain things like WeakReferences, so we
             * don't want to cache these
             */
            uncachedInterfaceMethods.add(m);
            break;
          }
        }
      }
    }
    input = createInputListener();
  }

  public T getInputListener() {
    return input;
  }

  public synchronized int numListeners() {
    return outputs.size();
  }

  public synchronized void addListener(T outgoing) {
    if (outgoing == null) {
      throw new NullPointerException();
    }
    // Dead references are purged first so a collected listener never blocks a new add.
    checkWeakReferences();
    WeakReference<T> outgoingWeakRef = findListenerRef(outgoing);
    if (null != outgoingWeakRef) {
      throw new IllegalArgumentException("adding listener twice. Originally added from: " +
          referenceStackTraces.get(outgoingWeakRef));
    }
    outgoingWeakRef = new WeakReference<T>(outgoing);
    outputs.add(outgoingWeakRef);
    modificationCount++;

    // Capturing a stack trace is costly, so it happens only with assertions on in a development
    // build.
    if (getClass().desiredAssertionStatus() && Version.getVersion().equals("Development")) {
      String stackTrace = ExceptionStackTraceFormatter.getExceptionString(ExceptionStackTraceFormatter.takeStackTrace());
      stackTrace = "Listener: " + outgoing + "\n" + stackTrace;
      referenceStackTraces.put(outgoingWeakRef, stackTrace);
    }

    // A new listener is replayed the cached calls per method, oldest first, while this lock is
    // held.
    if (numberPreviousValuesToCache > 0) {
      for (Map.Entry<Method, List<Object[]>> me : lastValues.entrySet()) {
        try {
          for (Object[] args : me.getValue()) {
            notifyListener(outgoing, me.getKey(), args);
          }
        } catch (Throwable e) {
          Throwable thrown = e;
          if (thrown instanceof InvocationTargetException) {
            thrown = thrown.getCause();
          }
          // If the handler rejects the listener, the listener is dropped and the rest of the
          // replay is skipped.
          if (!handleException(outgoing, thrown)) {
            outputs.remove(outgoingWeakRef);
            return;
          }
        }
      }
    }
  }

  /**
   * Returning false asks the caller to drop the listener; this default logs and keeps it.
   */
  protected boolean handleException(T outgoing, Throwable t) {
    t.printStackTrace();
    return true;
  }

  public synchronized boolean removeListener(T outgoing) {
    if (outgoing == null) {
      return false;
    }
    checkWeakReferences();
    WeakReference<T> weakRef = findListenerRef(outgoing);
    if (weakRef != null) {
      referenceStackTraces.remove(weakRef);
      // The stack trace entry is removed before the reference so no trace outlives its listener.
      modificationCount++;
      return outputs.remove(weakRef);
    }
    return false;
  }

  /**
   * This method is thread safe
   */
  public synchronized boolean hasListeners() {
    checkWeakReferences();
    return !outputs.isEmpty();
  }

  /**
   * Removes all listeners from the {@link EventListenable}.
   */
  public synchronized void clearAllListeners() {
    // Stack traces are not cleared here, so entries for cleared listeners stay in the map.
    outputs.clear();
    modificationCount++;
  }

  public synchronized long numErrors() {
    return numErrors.longValue();
  }

  private T createInputListener() {
    return (T)Proxy.newProxyInstance(
      iface.getClassLoader(),
      new Class[] {iface},
      new InvocationHandler() {
        public Object invoke(Object proxy, Method method,
          Object[] args) throws Throwable {
          ArrayList<WeakReference<T>> listeners;
          int lastModCount;
          synchronized (EventListenable.this) {
            // With a cache size of 2, a third call to the same method drops the first arguments,
            // so only the last two are kept.
            if (numberPreviousValuesToCache > 0 && !uncachedInterfaceMethods.contains(method)) {
              List<Object[]> list = lastValues.get(method);
              if (list == null) {
                list = new ArrayList<Object[]>();
                lastValues.put(method, list);
              }
              if (list.size() >= numberPreviousValuesToCache) {
                list.remove(0);
              }
              list.add(args);
            }
            // Listeners are notified from a copy outside the lock, so a listener can add or remove
            // listeners without deadlock or concurrent modification errors.
            listeners = new ArrayList<WeakReference<T>>(outputs);
            /**
             * We keep track of changes to the listeners, and if we notify a listener that was added after a given point
             * then we make sure it wasn't one that already got notified
             */
            lastModCount = modificationCount;
          }
          for (Iterator<WeakReference<T>> it = listeners.iterator(); it.hasNext();) {
            WeakReference<T> outgoingWeakRef = it.next();
            T outgoing = outgoingWeakRef.get();
            if (outgoing == null) {
              continue;
            }
            try {
              boolean notify;
              synchronized (EventListenable.this) {
                // If the listener set changed since the snapshot, only listeners still registered
                // are notified, so a removed one is skipped.
                notify = (lastModCount == modificationCount) || (null != findListenerRef(outgoing));
              }
              if (notify) {
                notifyListener(outgoing, method, args);
              }
            } catch (Throwable e) {
              Throwable thrown = e;
              if (thrown instanceof InvocationTargetException) {
                // Reflective calls wrap the listener's exception, so the real cause goes to the
                // handler.
                thrown = thrown.getCause();
              }
              if (!handleException(outgoing, thrown)) {
                synchronized (EventListenable.this) {
                  outputs.remove(outgoingWeakRef);
                }
              }
            }
          }
          // Runs after every dispatch, so collected listeners are logged and purged once per
          // event.
          checkWeakReferences();
          return null;
        }
      }
    );
  }

  /**
   * Copies all the current listeners to the given {@code copy} set.
   * @param copy  the set that will be populated with all the current listeners
   */
  protected synchronized void copyListeners(Collection<T> copy) {
    copy.clear();
    if (outputs == null) {
      return;
    }
    for (WeakReference<T> ref : outputs) {
      if (null != ref) {
        T listener = ref.get();
        if (listener != null) {
          copy.add(listener);
        }
      }
    }
  }

  /**
   * Override point for replay and dispatch; an exception from the listener arrives wrapped in
   * InvocationTargetException.
   */
  protected void notifyListener(T listener, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
    method.invoke(listener, args);
  }

  private synchronized void checkWeakReferences() {
    if (outputs == null) {
      return;
    }
    for (Iterator<WeakReference<T>> it = outputs.iterator(); it.hasNext(); ) {
      WeakReference<T> ref = it.next();
      // A null referent here means the listener was collected without removeListener being called;
      // it is counted and logged as severe.
      if ((null == ref) || (null == ref.get())) {
        numErrors.increment();
        it.remove();
        StringBuffer logBuf = new StringBuffer();
        logBuf.append("Listener in EventListener was GC'd before it was removed");
        logBuf.append(" ver: " + Version.getVersion() + " ");
        if (Version.getVersion().equals("Development")) {
          logBuf.append(":\n" + referenceStackTraces.get(ref));
        }
        Loggers.USER_INTERFACE.severe(logBuf);
        referenceStackTraces.remove(ref);
      }
    }
  }

  private synchronized WeakReference<T> findListenerRef(T outgoing) {
    if (outputs == null) {
      return null;
    }
    for (WeakReference<T> weakRef : outputs) {
      // Matching is by identity, not equals, so two equal but distinct listeners can both be
      // registered.
      if (weakRef != null && weakRef.get() == outgoing) {
        return weakRef;
      }
    }
    return null;
  }
}
