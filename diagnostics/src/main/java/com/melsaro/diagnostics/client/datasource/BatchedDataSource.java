package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * This is a class that wraps around DataSource and receives results from it in
 * a sort of batch. Generics get a little hairy in here.
 * <p>
 * Each DataHandle added here gets its own HoldingListener on the DataSource.
 * Results are held until every handle has reported a result or an error; the
 * whole round is then handed to the output listener in a single call.
 * <ul>
 *   <li>All handles must share the same update frequency.
 *   <li>Synchronize on the whole BatchedDataSource instance for
 *       modifications.
 *   <li>If a listener receives new data while it still holds results of an
 *       unfinished round, all held results are flushed first.
 *   <li>After a round has been delivered, the listeners are marked ready for
 *       new data again on the event thread.
 * </ul>
 */

public class BatchedDataSource<DATA_TYPE> {

    /**
     * If a DataHandleListener is "ready" and it is in this class, then it basically
     * has no data pending.
     */
    class HoldingListener extends DataHandleListener.Adapter<DATA_TYPE> {

        private final DataHandle<DATA_TYPE> handle;

        /**
         * The last result or error received for this handle in the current
         * round.
         */
        private DATA_TYPE result = null;
        private Exception error = null;

        /**
         * Whether this listener will report itself ready for new data.
         */
        private boolean readyForNewData = true;

        HoldingListener(DataHandle<DATA_TYPE> handle) {
            this.handle = handle;
        }

        /**
         * Reports ready unless another listener already did, and only as
         * long as this listener hasn't received a result in the current round.
         */
        public void reportStatus(StatusCollection statusCollection) {
            // The collection is shared by several listeners; once one has set ready, the others
            // must not set it back to false.
            if (!statusCollection.ready) {
                statusCollection.ready = readyForNewData;
            }
        }

        /**
         * Someone is forcing a manual reset. Held results are kept.
         */
        public void resetStatus() {
            // Only the flag is reset; held results stay, so the round can still complete.
            readyForNewData = true;
        }

        public void dataChanged(DATA_TYPE result, Exception error) {
            // Each report must carry a result or an error; holding neither would be read as "no
            // data yet" by hasResults.
            if (result == null && error == null) {
                throw new IllegalArgumentException();
            }
            //
            // Important note: the outer class is the mutex - no Adapter or
            // HoldingListener methods are synchronized.
            //
            synchronized (BatchedDataSource.this) {
                // Compared by identity, so a listener left over from a removed handle is ignored
                // even when an equal handle has been added again since.
                if (!(listeners.get(handle) == HoldingListener.this)) {
                    /*
                    The handle has been removed (or re-added) in the meantime;
                    data arriving for a stale listener is ignored.
                    */
                    return;
                }
                // Any held result here means this listener reports a second time before the round
                // finished, so every handle's held data is dropped and a new round starts.
                if (hasResults()) {
                    /*
                    The previous round was never completed; discard it and
                    start a new round with this result.
                    */
                    clearAllResults();
                    // Guards the rule that a new round starts with no listener holding data.
                    if (hasResults()) {
                        throw new IllegalStateException();
                    }
                }
                this.result = result;
                this.error = error;
                /*
                The listener won't report itself ready while it holds
                results for consumption.
                */
                readyForNewData = false;
                // Delivery happens only once every registered handle holds a result or an error,
                // so one slow handle holds back the whole round.
                if (isRoundComplete()) {
                    fireDataChanged();
                }
            }
        }

        /**
         * MUST be synchronized on BatchedDataSource.this BEFORE calling this
         * method.
         */
        boolean hasResults() {
            return (result != null || error != null);
        }

        /**
         * MUST be synchronized on BatchedDataSource.this BEFORE calling this
         * method.
         */
        public void clearResults() {
            result = null;
            error = null;
            readyForNewData = true;
        }
    }

    /**
     * Keyed by handle, so handle equals and hashCode decide both duplicate detection and lookup
     * for stale data.
     */
    private final Map<DataHandle<DATA_TYPE>,HoldingListener> listeners = new HashMap();
    private final DataSource datasource;
    private final BatchedDataHandleListener<DATA_TYPE> output;
    /**
     * The update frequency shared by all handles; null while no handle is
     * registered.
     */
    private Integer updateFrequency = null;

    public BatchedDataSource(DataSource datasource, BatchedDataHandleListener<DATA_TYPE> output) {
        this.datasource = datasource;
        this.output = output;
    }

    public synchronized <DH extends DataHandle<DATA_TYPE>>
    void addHandle(DH dh) {
        if (listeners.containsKey(dh)) {
            throw new IllegalArgumentException("Attempt to add a datahandle twice");
        }
        // The first handle fixes the frequency for the batch; every later handle must match it
        // until all are removed.
        if (updateFrequency == null) {
            updateFrequency = new Integer(dh.getUpdateFrequency());
        } else if (updateFrequency.intValue() != dh.getUpdateFrequency()) {
            throw new IllegalArgumentException(
                "DataHandle update frequencies must match for batching: " +
                "existing is " + updateFrequency + ", new addition is " +
                dh.getUpdateFrequency()
            );
        }
        HoldingListener hl = new HoldingListener(dh);
        listeners.put(dh, hl);
        // The listener is put in the map before it is registered, so data arriving right away
        // passes the stale-listener check.
        datasource.addListener(dh, hl);
    }

    public synchronized <DH extends DataHandle<DATA_TYPE>>
    void removeHandle(DH dh) {
        HoldingListener hl = listeners.remove(dh);
        if (hl != null) {
            datasource.removeListener(hl);
            if (listeners.isEmpty()) {
                 updateFrequency = null;
            }
        } else {
            // Removing a handle that was never added, or was already removed, is an error rather
            // than a no-op.
            throw new IllegalArgumentException();
        }
    }

    public synchronized void stopListeningToAllHandles() {
        for (HoldingListener ls : listeners.values()) {
            datasource.removeListener(ls);
        }
        listeners.clear();
        // Clearing the frequency lets the next addHandle start a batch with any frequency.
        updateFrequency = null;
    }

    public synchronized boolean isListening() {
        return !listeners.isEmpty();
    }

    /**
     * This returns true as long as all listeners hold a result or an error
     * for the current round.
     */
    private synchronized boolean isRoundComplete() {
        // With no listeners this returns true.
        for (HoldingListener ls: listeners.values()) {
            if (!ls.hasResults()) {
                return false;
            }
        }
        return true;
    }

    private synchronized void fireDataChanged() {
        Map<DataHandle<DATA_TYPE>,DATA_TYPE> resultMap = null;
        Map<DataHandle<DATA_TYPE>,Exception> exceptionMap = null;

        /*
        It can be assumed that at this point, all of the listeners have
        something to report to the consumer.
        */
        ArrayList<Map.Entry<DataHandle<DATA_TYPE>,HoldingListener>> entries = new ArrayList(listeners.entrySet());
        for (Map.Entry me : entries) {
            HoldingListener hl = (HoldingListener) me.getValue();
            if (hl.result != null) {
                if (resultMap == null) {
                    resultMap = new HashMap();
                }
                resultMap.put((DataHandle) me.getKey(), hl.result);
            }
            if (hl.error != null) {
                if (exceptionMap == null) {
                    exceptionMap = new HashMap();
                }
                exceptionMap.put((DataHandle) me.getKey(), hl.error);
            }
        }
        if (resultMap == null) {
            // An empty map is passed instead of null so the output listener can iterate without
            // checks.
            resultMap = Collections.EMPTY_MAP;
        }
        if (exceptionMap == null) {
            exceptionMap = Collections.EMPTY_MAP;
        }
        try {
            //
            // Exceptions thrown by the output listener are logged, not
            // propagated.
            //
            output.dataChanged(resultMap, exceptionMap);
        } catch (Throwable e) {
            // Catching Throwable makes sure the finally block below always runs, so the listeners
            // become ready again even when the consumer fails.
            Loggers.USER_INTERFACE.severe(e, e);
        } finally {
            //
            // Mark the listeners ready again on the event thread.
            //
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                // The runnable runs later on the event thread, so it takes the lock again and
                // marks every listener registered at that moment, including ones added after
                // delivery.
                synchronized(BatchedDataSource.this) {
                    for (HoldingListener ls: listeners.values()) {
                        ls.readyForNewData = true;
                    }
                }
            }});
        }
    }

    /**
     * MUST be synchronized on BatchedDataSource.this BEFORE calling this
     * method.
     */
    private synchronized void clearAllResults() {
        for (HoldingListener ls: listeners.values()) {
            // This also sets each listener ready for new data.
            ls.clearResults();
        }
    }
}
