package com.melsaro.diagnostics.common.util.listenable;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/***
 * Event aggregator over a set of items.
 *
 * @param <T> Type of item
 */
public class SetListenable<T> implements Listenable<SetListener<T>> {
    /**
     * Destinations for any events.
     */
    private final Collection<SetListener<T>> outputs;

    /**
     * All events arrive through this listener; it updates items and forwards to every registered
     * output.
     */
    private final SetListener<T> input;
    /**
     * Current aggregated contents; duplicates collapse because this is a set, but every added call
     * is still forwarded.
     */
    private final Set<T> items = new HashSet<T>();

    private final boolean fireExistingOnAddListener;

    /***
     * New aggregator that will call back existing matches if listener is new.
     */
    public SetListenable() {
        this(true);
    }

    /***
     * New aggregator
     *
     * @param fireExistingOnAddListener Callback existing if listener is new?
     */
    public SetListenable(boolean fireExistingOnAddListener) {
        this.outputs = new ArrayList<SetListener<T>>();
        this.fireExistingOnAddListener = fireExistingOnAddListener;

        this.input = createSetListener();
    }

    /***
     * Get listener for incoming events
     *
     * @return Listener to hook up to input
     */
    public SetListener<T> getInputListener() {
        return input;
    }

    /***
     * Get copy of current aggregated state
     *
     * @return Copy of current aggregated state
     */
    Set<T> getCopyOfCurrentContents() {
        return new HashSet<T>(items);
    }

    /***
     * Decides what to do with a listener that has thrown.
     *
     * @param outgoing Listener that has thrown
     * @param t        Thrown object
     *
     * @return true to keep the throwing listener, false to remove it
     */
    protected boolean handleException(SetListener<T> outgoing, Throwable t) {
        LoggerManager.severe(SetListenable.class, t, t);
        return true;
    }

    /**
     * Registers first, then replays the current items when configured to, all under the lock so no
     * event can interleave with the replay.
     */
    public synchronized void addListener(SetListener<T> outgoing) {
        if (outgoing == null) { throw new NullPointerException(); }

        outputs.add(outgoing);

        if (!fireExistingOnAddListener) { return; }

        for (T t : items) {
            try {
                outgoing.added(t);
            } catch (Throwable thrown) {
                // A listener dropped during replay misses the remaining items; the break stops any
                // further calls to it.
                if (!handleException(outgoing, thrown)) {
                    outputs.remove(outgoing);
                    break;
                }
            }
        }
    }

    public synchronized boolean removeListener(SetListener<T> outgoing) {
        if (outgoing == null) { throw new NullPointerException(); }
        return outputs.remove(outgoing);
    }

    /***
     * Creates the listener that receives incoming events.
     *
     * @return MySetListener inner class.
     */
    protected MySetListener createSetListener() {
        return new MySetListener();
    }

    /**
     * Each event mutates items and notifies outputs under the outer instance's lock, so
     * addListener's replay and live events stay in one order.
     */
    protected class MySetListener implements SetListener<T> {
        public void added(T t) {
            synchronized (SetListenable.this) {
                items.add(t);
                // Iterates over a snapshot so dropping a listener from outputs, or listeners that
                // add or remove listeners during a callback, cannot break the loop.
                for (SetListener<T> outgoing : new ArrayList<SetListener<T>>(outputs)) {
                    try {
                        outgoing.added(t);
                    } catch (Throwable thrown) {
                        if (!handleException(outgoing, thrown)) {
                            // Removes from outputs, so this listener is not called on later events.
                            outputs.remove(outgoing);
                        }
                    }
                }
            }
        }

        public void removed(T t) {
            synchronized (SetListenable.this) {
                // Listeners are told of the removal even when the item was not present.
                items.remove(t);
                for (SetListener<T> outgoing : new ArrayList<SetListener<T>>(outputs)) {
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
