package com.melsaro.diagnostics.client.datasource;

import com.melsaro.appcritic.io.AggregateTopN;
import com.melsaro.appcritic.io.ClassStatistics;
import com.melsaro.appcritic.io.HeapInfo;
import com.melsaro.appcritic.io.LWMDData;
import com.melsaro.appcritic.io.LayersTrend;
import com.melsaro.appcritic.io.ProbeStatus;
import com.melsaro.appcritic.io.SliceList;
import com.melsaro.appcritic.io.ThreadsData;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.IMetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.util.MutableLong;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Receives the various kinds of data reported by a DataSource.
 */
public interface DataListener {

    /**
     * Delivers new probe data in the form of a root list.
     */
    void dataModelChanged(final RootList probeData);

    void lwmdDataChanged(LWMDData lwmdData);

    /**
     * Displays the current top sql
     */
    void topNSQLChanged( AggregateTopN topNSQL );


    /**
     * Displays a list of exceptions
     */
    void exceptionListChanged(HashMap<String, MutableLong> exceptionList);

    /**
     * An observation of the heap size
     */
    void newHeapObservation(HeapInfo hi);

    /**
     * A new heap dump for display
     */
    void newHeapDump( StreamedList<ClassStatistics> l );

    /**
     * Displays a set of threads and their call stacks
     */
    void threadsChanged(ThreadsData threadsData);

    /**
     * Notify the listener when the list of available slices changes.
    */
    void availableSlicesChanged(SliceList psd);


    /**
     * When the DataSource communicates with several probes and reports a
     * SystemProperties object that pertains to one of them, it will be
     * communicated through this method.
     */
    void dataSourceDescriptionChanged(Properties systemProperties, String description);

    /**
     * An observation of the layer trends
     */
    void newLayerTrendObservation(LayersTrend lt);

    /**
     * Displays a list of granularities
     */
    void granularitiesChanged(Set<IGranularityData> granularities);

    /**
     * Reports a change in the status of a probe.
     */
    void probeStatusChanged(ProbeStatus probeStatus);

    /**
     * Displays a list of available metrics
     *
     * @param metrics a list of available metrics whose trend data is
     * available.
     */
    void metricsChanged(List<IMetricTrendRecord> metrics);

    /**
     * Adapter allows you to use AWT style event handling
     */
    public class Adapter implements DataListener {

        public void dataModelChanged(RootList probeData) {
        }
        public void lwmdDataChanged(LWMDData lwmdData) {

        }
        public void topNSQLChanged( AggregateTopN topNSQL ) {
        }
        public void newHeapObservation(HeapInfo hi) {
        }
        public void newLayerTrendObservation(LayersTrend lt) {
        }
        public void newHeapDump( StreamedList<ClassStatistics> l ) {
        }
        public void threadsChanged(ThreadsData threadsData) {
        }
        public void dataSourceDescriptionChanged(Properties systemProperties, String description) {
        }
        public void exceptionListChanged(HashMap<String, MutableLong> newExceptionList) {
        }
        public void availableSlicesChanged( SliceList psd ) {
        }
        /**
         * These final no-op methods belong to the adapter only; subclasses cannot override them.
         */
        public final void newTransactionTrendObservations(Set<Trend> trends) {
        }
        public final void serverRequestsChanged(Set<Summary> serverRequests) {
        }
        public final void newServerRequestTrendObservations(Set<Trend> trends) {
        }
        public final void layersChanged(Set<Summary> layers) {
        }
        public final void newLayerTrendObservations(Set<Trend> trends) {
        }
        public void granularitiesChanged(Set<IGranularityData> granularities) {
        }
        public void probeStatusChanged(ProbeStatus probeStatus) {
        }

        public void metricsChanged( List<IMetricTrendRecord> metrics ) {
        }
    }

}
