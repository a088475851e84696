/*
 * Panel that satisfies DiagnosticsView without keeping any state: build, the setters and the
 * listener methods do nothing, getTitle returns null, and toXML delegates to ViewXmlHelper with
 * the string AvailableMetrics.
 */
package com.melsaro.diagnostics.client.component.view;

import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.Set;

import javax.swing.JPanel;

public class AvailableMetricsView extends JPanel implements DiagnosticsView {

    public AvailableMetricsView() {

    }

    public String getTitle() {
        return null;
    }

    public void build() {
    }

    public void setAvailableMetricList(Set<Metric> availableMetrics) {

    }

    public void setSelectedMetrics(Set<Metric> metrics) {

    }

    public void addListener(Listener listener) {
    }

    public void removeListener(Listener listener) {
    }

    public String toXML() {
        return ViewXmlHelper.toXML("AvailableMetrics");
    }
}
