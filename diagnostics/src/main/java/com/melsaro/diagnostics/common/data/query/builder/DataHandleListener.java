/*
 * Callback contract for one data handle: dataChanged delivers either a result or the exception
 * raised instead. reportStatus and resetStatus let listeners mark a shared StatusCollection as
 * ready or not.
 */
package com.melsaro.diagnostics.common.data.query.builder;

public interface DataHandleListener<DATA_TYPE> {

    abstract class Adapter<DATA_TYPE> implements DataHandleListener<DATA_TYPE> {

        public void reportStatus(final DataHandleListener.StatusCollection statusCollection) {
            // Adapter-based listeners always report themselves ready.
            statusCollection.ready = true;
        }

        public void resetStatus() {
            // do nothing
        }
    }

    public static class StatusCollection {

        public boolean ready = false;

        public void reset() {
            ready = false;
        }

        public boolean getReady() {
            return ready;
        }
    }

    void dataChanged(final DATA_TYPE data, final Exception exception);

    void reportStatus(final StatusCollection statusCollection);

    void resetStatus();
}
