/*
 * Receives asynchronous pushes from a data source, one method per kind of server data: the probe
 * data model, LWMD and CLP data, top-N SQL, exception counts, heap observations, dumps and tags,
 * instance and referrer lists, allocation analysis, threads, slices, properties, granularities,
 * probe and instrumentation status, and metrics. DataLocation.connect takes one of these to
 * deliver changes after connecting. The nested Adapter gives every interface method an empty body,
 * so a listener can extend it and override only the events it handles.
 */
package com.melsaro.diagnostics.common.data.query.builder;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.IMetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.io.profiler.AllocationStatistics;
import com.melsaro.diagnostics.common.io.profiler.CLPData;
import com.melsaro.diagnostics.common.io.profiler.ClassStatistics;
import com.melsaro.diagnostics.common.io.profiler.HeapDiagnosticsResult;
import com.melsaro.diagnostics.common.io.profiler.HeapInfo;
import com.melsaro.diagnostics.common.io.profiler.InstanceStatistics;
import com.melsaro.diagnostics.common.io.profiler.InstrumentationStatus;
import com.melsaro.diagnostics.common.io.profiler.LWMDData;
import com.melsaro.diagnostics.common.io.profiler.LayersTrend;
import com.melsaro.diagnostics.common.io.profiler.ProbeStatus;
import com.melsaro.diagnostics.common.io.profiler.SliceList;
import com.melsaro.diagnostics.common.io.profiler.ThreadsData;
import com.melsaro.diagnostics.common.profiler.AggregateTopN;
import com.melsaro.diagnostics.common.util.MutableLong;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public interface DataListener {

    /**
     * Every method here does nothing, so any event a subclass does not override is dropped
     * silently. Extending Adapter instead of implementing DataListener directly also keeps
     * subclasses compiling when they ignore most events.
     */
    class Adapter implements DataListener {

        public void dataModelChanged(final RootList probeData) {
        }

        public void lwmdDataChanged(final LWMDData lwmdData) {
        }

        public void clpDataChanged(final CLPData clp) {
        }

        public void topNSQLChanged(final AggregateTopN topNSQL) {
        }

        public void newHeapObservation(final HeapInfo hi) {
        }

        public void newLayerTrendObservation(final LayersTrend lt) {
        }

        public void newHeapDump(final StreamedList<ClassStatistics> l) {
        }

        public void heapTagged(final HeapDiagnosticsResult result) {
        }

        public void heapTagsCleared() {
        }

        public void gcComplete() {
        }

        public void newInstanceList(final StreamedList<InstanceStatistics> l) {
        }

        public void newReferrerList(final StreamedList<InstanceStatistics> l) {
        }

        public void newPathToRoot(final StreamedList<InstanceStatistics> l) {
        }

        public void referenceSortUpdate(final HeapDiagnosticsResult result) {
        }

        public void newAllocationAnalysis(final StreamedList<AllocationStatistics> list) {
        }


        public void threadsChanged(final ThreadsData threadsData) {
        }

        public void propertiesChanged(final Properties properties) {
        }

        public void exceptionListChanged(final HashMap<String, MutableLong> newExceptionList) {
        }

        public void availableSlicesChanged(final SliceList psd) {
        }

        public final void newTransactionTrendObservations(final Set<Trend> trends) {
        }

        public final void serverRequestsChanged(final Set<Summary> serverRequests) {
        }

        public final void newServerRequestTrendObservations(final Set<Trend> trends) {
        }

        public final void layersChanged(final Set<Summary> layers) {
        }

        public final void newLayerTrendObservations(final Set<Trend> trends) {
        }

        public void granularitiesChanged(final Set<IGranularityData> granularities) {
        }

        public void probeStatusChanged(final ProbeStatus probeStatus) {
        }

        public void metricsChanged(final List<IMetricTrendRecord> metrics) {
        }

        public void modulePropertiesChanged(final Properties properties) {
        }

        public void instrumentationStatus(final InstrumentationStatus status) {
        }
    }

    void dataModelChanged(RootList probeData);

    void lwmdDataChanged(LWMDData lwmdData);

    void clpDataChanged(CLPData clp);

    void topNSQLChanged(AggregateTopN topNSQL);

    void exceptionListChanged(HashMap<String, MutableLong> newExceptionList);

    void newHeapObservation(final HeapInfo hi);

    /**
     * Heap dump, instance, referrer, path-to-root and allocation results each arrive as a
     * StreamedList, which pairs the rows with the sentinel that closed the stream; the sentinel's
     * message is read through getMessage.
     */
    void newHeapDump(final StreamedList<ClassStatistics> l);

    void heapTagged(final HeapDiagnosticsResult result);

    /**
     * heapTagsCleared and gcComplete carry no payload; the call itself is the event.
     */
    void heapTagsCleared();

    void gcComplete();

    void newInstanceList(final StreamedList<InstanceStatistics> l);

    void newReferrerList(final StreamedList<InstanceStatistics> l);

    void newPathToRoot(final StreamedList<InstanceStatistics> l);

    void referenceSortUpdate(final HeapDiagnosticsResult result);

    void newAllocationAnalysis(final StreamedList<AllocationStatistics> list);

    void threadsChanged(final ThreadsData threadsData);

    /**
     * availableSlicesChanged reports the slices on offer; DataSourceControls.changeSlice and
     * DataLocation.slice are the calls that take a slice name.
     */
    void availableSlicesChanged(final SliceList psd);

    /**
     * propertiesChanged and modulePropertiesChanged take the same type but are separate callbacks,
     * so handling one does not cover the other.
     */
    void propertiesChanged(Properties properties);

    void newLayerTrendObservation(final LayersTrend trend);

    void granularitiesChanged(Set<IGranularityData> granularities);

    void probeStatusChanged(ProbeStatus probeStatus);

    void metricsChanged(final List<IMetricTrendRecord> metrics);

    void modulePropertiesChanged(final Properties properties);

    /**
     * The parameter name differs from the Adapter's method, but only the type counts, so the
     * Adapter still implements this.
     */
    void instrumentationStatus(InstrumentationStatus instrumentationStatus);

}
