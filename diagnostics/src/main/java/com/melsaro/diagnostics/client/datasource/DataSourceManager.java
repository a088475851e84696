package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.application.ApplicationElement;
import com.melsaro.diagnostics.client.datasource.httpBlob.HttpBlobDataSource;
import com.melsaro.diagnostics.common.data.error.LocalizedError;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.data.graph.query.QueryResultWrapper;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.net.httpBlob.HttpForbiddenException;
import com.melsaro.diagnostics.common.net.httpBlob.HttpUnauthorizedException;
import com.melsaro.diagnostics.common.util.listenable.EventListenable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Opens and closes the application's data sources. A data location connects to its server; the
 * manager wraps the connection in a {@link DataSource} that runs the data handles' queries on a
 * background thread (a listened-to handle again after each update period) and hands the results
 * to their listeners on the Swing thread.
 */
public class DataSourceManager implements ApplicationElement {

    /**
     * The query parameter naming the slice a profiler function serves.
     */
    public static final String SLICE_PARAMETER = "slice";

    /**
     * The location of the profiler functions under the given URL.
     */
    public static DataLocation getHttpBlobLocation(URL url) {
        return HttpBlobDataSource.getLocation(url);
    }

    /**
     * The location of the given slice of the profiler functions under the given URL.
     */
    public static DataLocation getHttpBlobLocation(URL url, String sliceName) {
        return HttpBlobDataSource.getLocation(deriveSlicedUrl(url, sliceName));
    }

    /**
     * The URL with its query naming the given slice; a null slice gives the URL without a query.
     */
    public static URL deriveSlicedUrl(URL url, String sliceName) {
        String base = url.toExternalForm();
        int query = base.indexOf('?');
        if (query >= 0) {
            base = base.substring(0, query);
        }
        try {
            if (null == sliceName) {
                return new URL(base);
            }
            return new URL(base + "?" + SLICE_PARAMETER + "=" + URLEncoder.encode(sliceName, "UTF-8"));
        }
        catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.toString());
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Connects to the location; the returned data source is open until {@link #closeDataSource}.
     *
     * @throws IOException when the location cannot be reached
     */
    public DataSource openDataSource(DataLocation location) throws IOException {
        return new ManagedDataSource(location);
    }

    public void closeDataSource(DataSource dataSource) {
        dataSource.close();
    }

    /**
     * The data source over one connection.
     */
    private static final class ManagedDataSource implements DataSource {

        private final EventListenable<DataListener> dataListeners =
            new EventListenable<DataListener>(DataListener.class, 1);

        private final List<Listener> listeners = new ArrayList<Listener>();

        /**
         * The scheduled queries of the listened-to handles, by listener.
         */
        private final Map<DataHandleListener, ScheduledFuture> scheduled = new HashMap<DataHandleListener, ScheduledFuture>();

        private final ScheduledExecutorService executor;

        private final DataSourceControls controls;

        private final DataHandleFactory dataHandleFactory;

        /**
         * Queries started and not yet ended.
         */
        private int pending;

        ManagedDataSource(final DataLocation location) throws IOException {
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Data source " + location);
                    t.setDaemon(true);
                    return t;
                }
            });
            try {
                controls = location.connect(dataListeners.getInputListener());
            }
            catch (IOException e) {
                executor.shutdownNow();
                throw e;
            }
            dataHandleFactory = new DataHandleFactory(this);
        }

        //---- queries ----------------------------------------------------------------------------

        public <DATA_TYPE> void addListener(final DataHandle<DATA_TYPE> handle, final DataHandleListener<DATA_TYPE> listener) {
            int period = Math.max(1, handle.getUpdateFrequency());
            synchronized (scheduled) {
                if (scheduled.containsKey(listener)) {
                    return;
                }
                scheduled.put(listener, executor.scheduleWithFixedDelay(new Runnable() {
                    public void run() {
                        query(handle, listener);
                    }
                }, 0, period, TimeUnit.SECONDS));
            }
        }

        public <DATA_TYPE> void removeListener(DataHandleListener<DATA_TYPE> listener) {
            ScheduledFuture future;
            synchronized (scheduled) {
                future = scheduled.remove(listener);
            }
            if (null != future) {
                future.cancel(false);
            }
        }

        public <DATA_TYPE> void execute(final DataHandle<DATA_TYPE> handle, final DataHandleListener<DATA_TYPE> listener) {
            executor.execute(new Runnable() {
                public void run() {
                    query(handle, listener);
                }
            });
        }

        /**
         * Runs the handle's query and hands the result, or the failure, to the listener.
         */
        private <DATA_TYPE> void query(DataHandle<DATA_TYPE> handle, final DataHandleListener<DATA_TYPE> listener) {
            queryStarted(handle);
            Object result = null;
            Exception error = null;
            try {
                result = controls.fetchData(handle, null, new HashMap<String, List<String>>());
                // a server's /query/ answers with its result wrapped, or with the query's error
                if (result instanceof QueryResultWrapper) {
                    IQueryResult single = ((QueryResultWrapper) result).getSingleQueryResult();
                    result = null;
                    if (single instanceof QueryError) {
                        throw new IOException(((QueryError) single).getMessage());
                    }
                    if (null != single) {
                        result = single.getOldSerializedObject();
                    }
                }
            }
            catch (Exception e) {
                Loggers.USER_INTERFACE.warning("Query failed: " + handle, e);
                error = e;
            }
            queryEnded(handle, result, error);
            final DATA_TYPE data = (DATA_TYPE) result;
            final Exception failure = error;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.dataChanged(data, failure);
                }
            });
        }

        private void queryStarted(DataHandle handle) {
            for (Listener l : getListeners()) {
                if (0 == pending) {
                    l.dataPending();
                }
                l.queryStarted(handle);
            }
            synchronized (listeners) {
                pending++;
            }
        }

        private void queryEnded(DataHandle handle, Object result, Exception error) {
            synchronized (listeners) {
                pending--;
            }
            List<LocalizedError> errors = null == error ? Collections.<LocalizedError>emptyList()
                : Collections.singletonList(new LocalizedError(null, null, error.toString(), error));
            for (Listener l : getListeners()) {
                l.queryEnded(handle, result, errors);
                if (0 == pending) {
                    l.noDataPending();
                }
            }
        }

        private List<Listener> getListeners() {
            synchronized (listeners) {
                return new ArrayList<Listener>(listeners);
            }
        }

        public DataHandleFactory getDataHandleFactory() {
            return dataHandleFactory;
        }

        public void addListener(Listener l) {
            synchronized (listeners) {
                listeners.add(l);
            }
        }

        public void removeListener(Listener l) {
            synchronized (listeners) {
                listeners.remove(l);
            }
        }

        public void addListener(DataListener listener) {
            dataListeners.addListener(listener);
        }

        public boolean removeListener(DataListener listener) {
            return dataListeners.removeListener(listener);
        }

        //---- DataSourceControls -----------------------------------------------------------------

        public boolean refreshData() {
            return controls.refreshData();
        }

        public boolean resetAggregateInfo() {
            return controls.resetAggregateInfo();
        }

        public boolean runGC() {
            return controls.runGC();
        }

        public boolean fetchMemoryUsage() throws IOException {
            return controls.fetchMemoryUsage();
        }

        public boolean fetchLayerTrend() throws IOException {
            return controls.fetchLayerTrend();
        }

        public boolean fetchMetrics() throws IOException {
            return controls.fetchMetrics();
        }

        public boolean heapDump() {
            return controls.heapDump();
        }

        public void changeSlice(String sliceName) throws IOException {
            controls.changeSlice(sliceName);
        }

        public boolean threadTool() {
            return controls.threadTool();
        }

        /**
         * Ends the scheduled queries and closes the connection.
         */
        public void close() {
            synchronized (scheduled) {
                scheduled.clear();
            }
            executor.shutdownNow();
            controls.close();
        }

        public DataLocation getLocation() {
            return controls.getLocation();
        }

        public <DATA_TYPE> Object fetchData(DataHandle<DATA_TYPE> dataModel, String ifModifiedSince,
                                            Map<String, List<String>> responseHeaders) throws IOException {
            return controls.fetchData(dataModel, ifModifiedSince, responseHeaders);
        }

        public <DATA_TYPE> int getUpdateFrequency(DataHandle<DATA_TYPE> dh) {
            return controls.getUpdateFrequency(dh);
        }

        public SessionData getSessionData() throws HttpForbiddenException, HttpUnauthorizedException, IOException {
            return controls.getSessionData();
        }

        public boolean fetchLWMDData() throws IOException {
            return controls.fetchLWMDData();
        }

        public boolean manualLWMDBaseline() throws IOException {
            return controls.manualLWMDBaseline();
        }

        public String toString() {
            return String.valueOf(controls.getLocation());
        }
    }
}
