package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.data.error.LocalizedError;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.net.httpBlob.HttpForbiddenException;
import com.melsaro.diagnostics.common.net.httpBlob.HttpUnauthorizedException;
import com.melsaro.diagnostics.common.util.listenable.Listenable;

import java.io.IOException;
import java.util.List;

/**
 * Resolves DataHandles and delivers the results to registered listeners.
 */
public interface DataSource extends DataSourceControls, Listenable<DataListener>, SolutionElement {

    /**
     * Registers a listener that receives the data of the given DataHandle.
     *
     * @param dataModel the handle to listen to
     * @param requestId the listener receiving the data
     */
    <DATA_TYPE> void addListener(DataHandle<DATA_TYPE> dataModel, DataHandleListener<DATA_TYPE> requestId);

    /**
     * Unregisters a listener added with addListener.
     *
     * @param requestId the listener to remove
     */
    <DATA_TYPE> void removeListener(DataHandleListener<DATA_TYPE> requestId);

    /**
     * Resolves the given DataHandle and reports the result to the listener.
     */
    <DATA_TYPE> void execute(DataHandle<DATA_TYPE> dataModel,
                             DataHandleListener<DATA_TYPE> requestId);

    /**
     * Use this thing to create new datahandles - sort of a factory thing.
     * @return the factory for datahandles of this data source
     */
    DataHandleFactory getDataHandleFactory();

    /**
     * This method is to grab the SessionData out of the HTTPSession variables
     * passed back by the login.  This SessionData contains the user's customer,
     * username, and ID number.
     * @return SessionData the session data of the current user
     */
    SessionData getSessionData() throws HttpForbiddenException,
        HttpUnauthorizedException, IOException;

    /**
     * These add or remove a DataSource.Listener, which watches query progress rather than handle
     * data.
     */
    public void addListener(Listener l);
    public void removeListener(Listener l);


    public interface Listener {

        /**
         * The data source is resolving one or more datahandles in a background
         * thread.  this method can and will be called multiple times.
         * <p>
         * This method must be thread-safe.  There can be no way to crash or
         * corrupt state of dispatch using this method.
         */
        public void dataPending();
        /**
         * The data source is no longer resolving data in any background threads.
         * <p>
         * This method must be thread-safe.  There can be no way to crash or
         * corrupt state of dispatch using this method.
         */
        public void noDataPending();
        /**
         * When the data source is about to be preparing a datahandle.  The
         * datahandle is not automatically locked, and as soon as the
         * synchronization on the datasource is released, the state of the handle
         * can change on any thread.
         * <p>
         * This method must be thread-safe.  There can be no way to crash or
         * corrupt state of dispatch using this method.
         */
        public void queryStarted(DataHandle handle);
        /**
         * When the data source finishes preparing a data handle.  The datahandle
         * is not automatically locked, and as soon as the synchronization on the
         * datasource is released, the state of the handle can change on any thread.
         * <p>
         * This method must be thread-safe.  There can be no way to crash or
         * corrupt state of dispatch using this method.
         */
        public void queryEnded(DataHandle handle, Object result, List<LocalizedError> errors);

        /**
         * Empty implementations, so subclasses can override only the callbacks they need.
         */
        public class Adapter implements Listener {
            public void dataPending() {}
            public void noDataPending() {}
            public void queryStarted(DataHandle handle) {}
            public void queryEnded(DataHandle handle, Object result, List<LocalizedError> errors) {}
        }
    }

}
