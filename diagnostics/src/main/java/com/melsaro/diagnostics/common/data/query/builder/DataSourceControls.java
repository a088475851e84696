package com.melsaro.diagnostics.common.data.query.builder;

import com.melsaro.diagnostics.common.io.profiler.AllocationStatistics;
import com.melsaro.diagnostics.common.io.profiler.InstanceStatistics;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.net.httpBlob.HttpForbiddenException;
import com.melsaro.diagnostics.common.net.httpBlob.HttpUnauthorizedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Operations that send commands to the server or fetch data from it. Many return a Thread or
 * Runnable for work that continues after the call returns.
 */
public interface DataSourceControls {

    Thread refreshData();

    boolean resetAggregateInfo();

    Thread runGC(Runnable callback);

    boolean fetchMemoryUsage() throws IOException;

    boolean fetchLayerTrend() throws IOException;

    boolean fetchMetrics() throws IOException;

    boolean checkProbeStatus() throws IOException;

    float getReqSysMemEstimate();

    /**
     * numChunks controls how many pieces the result is streamed back in; results arrive through
     * DataListener callbacks.
     */
    void heapDump(final Runnable callback, final int numChunks);

    void clearTags(Runnable callback);

    /**
     * ignoreList and typeFilter narrow the leak results. getSortData additionally requests
     * reference-sort data.
     */
    Runnable getLeakedObjects(final int numChunks, final ArrayList<InstanceStatistics> ignoreList,
                              final String[] typeFilter, final Runnable callback, final boolean getSortData);

    /**
     * id identifies the object whose referrers, or whose path to a GC root, are requested.
     */
    Runnable getReferringObjects(final int numChunks, final long id);

    Runnable getPathToRoot(final int numChunks, final long id);

    void getReferenceSortStatus();

    void cancelReferenceSort();

    /**
     * Returns the list of allocations for the given slice on this agent.
     */
    StreamedList<AllocationStatistics> allocationHistory(final String sliceName);

    /**
     * Make the given slice the current active slice.
     *
     * @param sliceName the name of the slice to become active
     * @throws IOException on connection problems
     */
    void changeSlice(final String sliceName) throws IOException;

    /**
     * Fetch the current thread information from the server
     *
     * @param seq the data sequence number to use
     */
    void fetchThreadsInfo(final int seq);

    /**
     * Refresh clp data from the server
     */
    void refreshClpData();

    void close();

    DataLocation getLocation();

    <DATA_TYPE> Object fetchData(
        final DataHandle<DATA_TYPE> dataHandle,
        final String pathArg,
        final Map<String, List<String>> keyedPathArgs
    ) throws IOException;

    <DATA_TYPE> int getUpdateFrequency(DataHandle<DATA_TYPE> dataHandle);

    <DATA_TYPE> double getUpdateFrequencyMultiplier(DataHandle<DATA_TYPE> dataHandle);

    SessionData getSessionData() throws HttpForbiddenException, HttpUnauthorizedException, IOException;
    
    boolean fetchLWMDData() throws IOException;

    boolean manualLWMDBaseline() throws IOException;

    void fetchModulesProperties();

    /**
     * Asks the server to instrument one method, where methodDesc is the JVM method descriptor.
     */
    void instrumentMethod(
        String className,
        String methodName,
        String methodDesc,
        String rollupName,
        int baseElapsed
    );

}
