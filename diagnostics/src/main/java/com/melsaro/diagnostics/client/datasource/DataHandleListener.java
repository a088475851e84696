package com.melsaro.diagnostics.client.datasource;

/**
 * Once this listener is registered with a Datahandle, any time new information
 * is available for the Datahandle, that information shall be made
 * available through this listener.  If an exception occurs, the
 * same will be made available to the listener.
 *
 * If you have any problem dealing with generics, just instantiate the class as
 * <code>DataHandleListener&lt;Object&gt;</code> and you'll be fine.
 */
public interface DataHandleListener<DATA_TYPE> {

    /**
     * Notifies the listener that data has changed and is available, or
     * that an exception has occurred.
     * @param data the new data object, if one is available
     * @param error the broadcasted exception, if any
     * @see java.lang.Exception
    */
    public void dataChanged(DATA_TYPE data, Exception error);

    /**
     * Lets the listener signal the DataSource whether it is "ready" for new
     * data by setting the ready flag of the given collection.
     */
    public void reportStatus(StatusCollection statusCollection);

    /**
     * Called to force the listener back to ready; the adapter does nothing.
     */
    public void resetStatus();

    /**
     * Starts not ready; a listener sets ready to true, and the flag stays false until reset is
     * called.
     */
    public class StatusCollection {
        boolean ready = false;
        public void reset() {
            ready = false;
        }
    }

    /**
     * Base implementation of the status methods.
     */
    public static abstract class Adapter<DATA_TYPE>
    implements DataHandleListener<DATA_TYPE> {

        /**
         * By default a listener is always ready.
         */
        public void reportStatus(StatusCollection statusCollection) {
            // The default sets ready to true without checking what it already holds.
            statusCollection.ready = true;
        }

        public void resetStatus() {
        }
    }
}
