/*
 * Supplies heap readings of the running JVM through the DataSource interface. DataListeners added
 * through addListener(DataListener) are kept in an EventListenable. Each fetchMemoryUsage call
 * samples Runtime's free and total memory together with the current time, then passes one HeapInfo
 * to those listeners through the manager's input listener. Every other DataSource operation does
 * nothing or returns null, false or 0, and listeners for data handles or source events are not
 * recorded.
 */
package com.melsaro.diagnostics.client.feature.debuggingSupport;

import com.melsaro.appcritic.io.HeapInfo;
import com.melsaro.diagnostics.client.datasource.DataHandle;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataLocation;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.net.httpBlob.HttpForbiddenException;
import com.melsaro.diagnostics.common.net.httpBlob.HttpUnauthorizedException;
import com.melsaro.diagnostics.common.util.listenable.EventListenable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class LocalDataSource implements DataSource {

    /**
     * Holds the DataListeners registered here; its input listener is the object through which
     * fetchMemoryUsage sends each observation on to them.
     */
    private final EventListenable<DataListener> eventManager;

    public LocalDataSource() {
        eventManager = new EventListenable<DataListener>(DataListener.class, 1);
    }

    public <DATA_TYPE> void addListener(DataHandle<DATA_TYPE> handle, DataHandleListener<DATA_TYPE> listener) {
    }

    public void addListener(DataSource.Listener listener) {
    }

    public <DATA_TYPE> void execute(DataHandle<DATA_TYPE> handle, DataHandleListener<DATA_TYPE> listener) {
    }

    public DataHandleFactory getDataHandleFactory() {
        return null;
    }

    public SessionData getSessionData() throws HttpForbiddenException, HttpUnauthorizedException, IOException {
        return null;
    }

    public boolean fetchLWMDData() throws IOException {
        return false;
    }

    public boolean manualLWMDBaseline() throws IOException {
        return false;
    }

    public <DATA_TYPE> void removeListener(DataHandleListener<DATA_TYPE> listener) {
    }

    public void removeListener(DataSource.Listener listener) {
    }

    public void close() {
    }

    public <DATA_TYPE> Object fetchData(DataHandle<DATA_TYPE> handle, String ifModifiedSince,
                                        Map<String, List<String>> responseHeaders) throws IOException {
        return null;
    }

    public boolean fetchLayerTrend() throws IOException {
        return false;
    }

    /**
     * Takes one sample per call: free and total heap in bytes from Runtime, plus the current time
     * in milliseconds. It sends the sample to the registered listeners and then reports success by
     * returning true.
     */
    public boolean fetchMemoryUsage() throws IOException {
        Runtime runtime = Runtime.getRuntime();
        HeapInfo heapInfo = new HeapInfo();
        heapInfo.free = runtime.freeMemory();
        heapInfo.time = System.currentTimeMillis();
        heapInfo.total = runtime.totalMemory();
        eventManager.getInputListener().newHeapObservation(heapInfo);
        return true;
    }

    public boolean fetchMetrics() throws IOException {
        return false;
    }

    public void changeSlice(String sliceName) throws IOException {
    }

    public DataLocation getLocation() {
        return null;
    }

    /**
     * The update frequency is 0 for every handle.
     */
    public <DATA_TYPE> int getUpdateFrequency(DataHandle<DATA_TYPE> handle) {
        return 0;
    }

    public boolean heapDump() {
        return false;
    }

    public boolean threadTool() {
        return false;
    }

    public boolean refreshData() {
        return false;
    }

    public boolean resetAggregateInfo() {
        return false;
    }

    public boolean runGC() {
        return false;
    }

    /**
     * Only DataListener registrations are kept; removeListener returns whatever the manager
     * reports for the removal.
     */
    public void addListener(DataListener dataListener) {
        eventManager.addListener(dataListener);
    }

    public boolean removeListener(DataListener dataListener) {
        return eventManager.removeListener(dataListener);
    }
}
