package com.melsaro.diagnostics.client.component.view;

import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.meta.Alert;

import java.awt.event.MouseEvent;

/**
 * This interface represents the basic features
 * for a view that manages a given Model object.
 */
public interface DiagnosticsView {

    // -- Basic Component Methods --
    void build();

    /**
     * May return null; every view shown here does so.
     */
    String getTitle();

    String toXML();

    // -- Events --
    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * This interface is used to send interaction events with the view.
     */
    public interface Listener {

        /**
         * The selected value depends on the source. For a table row it is the row's Summary; for a
         * table header click it is the Integer column index.
         */
        void viewClicked(Object selectedValue, MouseEvent clickEvent);

        void viewDoubleClicked(Object selectedValue, MouseEvent clickEvent);

        void seriesSelected(Object selectedValue);

        void seriesDeselected(Object deselectedValue);

        /**
         * pending reports whether the zoom is still in progress.
         */
        void viewZoomed(long start, long end, boolean pending, IGranularityData zoomGranularity);

        void viewPanned(long start, long end, ChartControl.Pan pan, IGranularityData targetGranularity);

        void viewZoomedOut(boolean pending);

        /**
         * Called by the view when a threshold is supposed to be activated.
         * @param value the value (may be (+/-)Double.MAX_VALUE if a dragging event goes "off the scale"
         * @param metricType the metric type for which the threshold is set
         */
        void viewActivatedThreshold(double value, Metric.Type metricType);

        /**
         * Called by the view when a threshold is defined (presumably via user interaction).
         * @param value the value (may be (+/-)Double.MAX_VALUE if a dragging event goes "off the scale"
         * @param metric the metric for which the threshold is set
         */
        void viewSetThreshold(double value, Metric metric);

        /**
         * Called by the view when an alert is defined (presumably via user interaction).
         * @param alert the alert
         * @param metric the metric for which the alert is set
         */
        void viewSetAlert(Alert alert, Metric metric);

        /**
         * Called by the view when title changes (presumably via user interaction).
         */
        void titleChanged(String title);
        /**
         * Called by the view when subtitle changes if it is displayed on the view
         */
        void subTitleChanged(String subTitle);
        /**
         * No-op implementation, so a listener can override only the callbacks it needs.
         */
        class Adapter implements Listener {
            public void viewClicked(Object selectedValue, MouseEvent clickEvent) {
            }

            public void viewDoubleClicked(Object selectedValue, MouseEvent clickEvent) {
            }

            public void seriesSelected(Object selectedValue) {
            }

            public void seriesDeselected(Object deselectedValue) {
            }

            public void viewZoomed(long start, long end, boolean pending, IGranularityData zoomGranularity) {
            }

            public void viewPanned(long start, long end, ChartControl.Pan pan, IGranularityData targetGranularity) {
            }

            public void viewZoomedOut(boolean pending) {
            }

            public void viewActivatedThreshold(double value, Metric.Type metricType) {
            }

            public void viewSetThreshold(double value, Metric metric) {
            }

            public void viewSetAlert(Alert alert, Metric metric) {
            }

            public void titleChanged(String title) {
            }

            public void subTitleChanged(String subTitle) {
            }

        }
    }
}
