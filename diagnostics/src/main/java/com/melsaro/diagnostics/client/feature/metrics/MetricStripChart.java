package com.melsaro.diagnostics.client.feature.metrics;

import com.melsaro.diagnostics.client.component.chart.ProfilerLineChart;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.data.IlvDefaultDataSet;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A line chart to land on the metrics chart strip.
 */
class MetricStripChart extends ProfilerLineChart {

    public MetricStripChart(IlvDefaultDataSet dataset, Trend trend, Formatting formatting,
        IResourceManager resourceManager) {
        // Super must be called first; the Y axis, data source and header set below all belong to
        // the parent chart.
        super(resourceManager);

        final Metric metric = trend.getMetric();
        setYAxisMetric(metric);

        // Percent metrics get a Y axis fixed between 0 and 100.
        if (metric.getUnits() != null && metric.getUnits().equals(Metric.Units.PERCENT)) {
            // The range is fixed before the dataset is added, so percent charts never rescale to
            // their data.
            getYAxis(0).setDataRange(0, 100);
        }

        getDataSource().addDataSet(dataset);

        // The metric name is shown as a centered title in the header.
        final JLabel titleLabel = new JLabel(formatting.getMetricName(metric.getName()), JLabel.CENTER);
        titleLabel.setFont(ColorsAndBorders.HEADING_FONT);

        setHeader(titleLabel);
        // The 300x300 preferred size is the size each chart asks for on the strip.
        setPreferredSize(new Dimension(300, 300));
    }
}
