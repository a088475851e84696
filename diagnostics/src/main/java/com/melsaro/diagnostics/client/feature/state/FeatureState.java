package com.melsaro.diagnostics.client.feature.state;

import com.melsaro.diagnostics.client.component.helpers.DataInterval;
import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.rc.retroweaver.runtime.Enum_;

import java.util.List;
import java.util.Set;

public interface FeatureState {

    /**
     * Enum-style constants whose ordinals follow the VALUES order; keep the two in step.
     */
    final class Status extends Enum_ {
        public static final Status ACTIVE = new Status("ACTIVE", 0);
        public static final Status ZOOMED = new Status("ZOOMED", 1);
        public static final Status INACTIVE = new Status("INACTIVE", 2);
        public static final Status DISPOSED = new Status("DISPOSED", 3);
        private static final Status[] VALUES = {ACTIVE, ZOOMED, INACTIVE, DISPOSED};

        public static final Status[] values() {
            // Returns a copy so callers cannot reorder or replace the shared array.
            return VALUES.clone();
        }

        public static Status valueOf(String name) {
            return (Status) Enum_.valueOf(Status.class, name);
        }

        private Status(String s, int i) {
            super(s, i);
        }
    }

    /**
     * Events a feature state relays to its observers, covering status, metrics, series, zoom, pan
     * and filter changes.
     */
    interface Listener {
        void statusChanged(Status oldStatus, Status newStatus);

        void metricsChanged(Set<Metric> newMetrics);

        void seriesAdded(List<EntityKey> summaries);

        void seriesRemoved(List<EntityKey> summaries);

        void thresholdSet(double threshold, Metric metric);

        void metaDataSet(NodeMetaData nodeMetaData);

        void probeGroupChanged(ProbeGroupData probeGroup);

        void graphTopNChanged(Integer topN);

        void sortingMetricChanged(Metric sortingMetric);

        void granularityChanged(IGranularityData newGranularity);

        void dataIntervalChanged(DataInterval dataInterval);

        void selectionChanged(Object selection);

        void willZoom(long start, long end, IGranularityData targetZoomGranularity);

        void magnificationZoom(long start, long end);

        void willZoomOut();

        void zoomed(long start, long end);

        void zoomReset();

        void panned(long timeRangeStart, long timeRangeEnd);

        void filtersChanged(FilterSet newFilterSet);

        /**
         * No-op base class, so listeners override only the events they handle.
         */
        class Adapter implements Listener {

            public void statusChanged(Status oldStatus, Status newStatus) {
            }

            public void metricsChanged(Set<Metric> newMetrics) {
            }

            public void granularityChanged(IGranularityData newGranularity) {
            }

            public void dataIntervalChanged(DataInterval dataInterval) {
            }

            public void selectionChanged(Object selection) {
            }

            public void seriesAdded(List<EntityKey> summaries) {
            }

            public void seriesRemoved(List<EntityKey> summaries) {
            }

            public void thresholdSet(double threshold, Metric metric) {
            }

            public void metaDataSet(NodeMetaData nodeMetaData) {
            }

            public void willZoom(long start, long end, IGranularityData targetZoomGranularity) {
            }

            public void magnificationZoom(long start, long end) {
            }

            public void willZoomOut() {
            }

            public void zoomed(long start, long end) {
            }

            public void zoomReset() {
            }

            public void panned(long timeRangeStart, long timeRangeEnd) {
            }

            public void probeGroupChanged(ProbeGroupData probeGroup) {
            }

            public void graphTopNChanged(Integer topN) {
            }

            public void sortingMetricChanged(Metric sortingMetric) {
            }

            public void filtersChanged(FilterSet newFilterSet) {
            }
        }
    }

    boolean isActive();

    boolean isInactive();

    boolean isZoomed();

    boolean isActiveOrZoomed();

    boolean isDisposed();

    void activate();

    void activateZoom();

    void deactivate();

    void dispose();

    /**
     * Queries the internal state of the FeatureState to determine if any
     * changes have been relayed through the FeatureState.
     *
     * @return Returns true if changes have been relayed through this FeatureState
     *         and not reset yet.  False implies that the FeatureState has not changed
     *         since the last invocation of resetChanged().
     */
    boolean hasChanged();

    /**
     * Should be invoked after any persistent actions are performed as a result
     * of the FeatureState changing through any one of the relayed events in the
     * Listener.  This will enable us to determine if any relayed changes have been
     * transmitted to a client and how any changes that have not yet been persisted.
     */
    void resetChanged();

    void addListener(Listener listener);

    boolean removeListener(Listener listener);
}
