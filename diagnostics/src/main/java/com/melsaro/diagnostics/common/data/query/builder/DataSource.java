package com.melsaro.diagnostics.common.data.query.builder;

import com.melsaro.diagnostics.common.data.error.LocalizedError;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.listenable.Listenable;

import java.util.List;

/**
 * This interface is for building queries to retrieve data and receiving asynchronous data modifications for the graph
 * and tree modules.  In addition to querying for data and listening for asynchronous updates, implementers are also
 * responsible for maintaining the integrity and validity of their caches.
 */
public interface DataSource extends DataSourceControls, Listenable<DataListener> {

    /**
     * Observes query activity, for example to drive a busy indicator. queryEnded receives the
     * results together with any errors.
     */
    interface Listener {

        class Adapter implements Listener {

            public void dataPending() {
            }

            public void noDataPending() {
            }

            public void queryStarted(final DataHandle handle) {
            }

            @SuppressWarnings("unchecked")
            public void queryEnded(
                final DataHandle handle,
                final Object results,
                final List<LocalizedError> errors
            ) {
            }

        }

        void dataPending();

        void noDataPending();

        void queryStarted(final DataHandle handle);

        void queryEnded(final DataHandle handle, final Object results, final List<LocalizedError> errors);
    }

    <DATA_TYPE> void addListener(
        final DataHandle<DATA_TYPE> dataHandle,
        final DataHandleListener<DATA_TYPE> listener,
        final DataHandle<DATA_TYPE> perKeyDataHandle
    );

    <DATA_TYPE> void removeListener(final DataHandleListener<DATA_TYPE> listener);

    <DATA_TYPE> void execute(final DataHandle<DATA_TYPE> dataHandle, final DataHandleListener<DATA_TYPE> listener);

    void addListener(final DataSource.Listener listener);

    void removeListener(final DataSource.Listener listener);

    /**
     * Drops cached results, so the next execute fetches from the server again.
     */
    void flushCaches();

    /**
     * Specifies that we want this data source to operate using a set of properties that affect how data is queried.
     *
     * @param queryProperties to flow through to the server
     */
    void setQueryProperties(final PropertiesUtil queryProperties);

    /**
     * Receives info events pushed by the server as node data.
     */
    void addListener(final InfoChangeListener infoChangeListener);

    void removeListener(final InfoChangeListener infoChangeListener);

}
