package com.melsaro.diagnostics.client.component.view.chart.marker;

import com.melsaro.diagnostics.common.data.graph.Metric;

import ilog.views.chart.graphic.IlvMarker;

/**
 * Factory to handle creating {@link ilog.views.chart.graphic.IlvMarker} for Trend graph.  Currently MAX/MIN/AVG
 * from Instance Tree and tagged trees are supported
 *
 */

public class InstanceTreeMarkerFactory {
    /**
     * Markers are shared stateless-per-draw instances, though polygonal ones reuse their
     * coordinate arrays, so drawing must stay on one thread.
     */
    private static final IlvMarker MAXIMUM_INSTANCE_TREE_MARKER = new TriangularMarker(true);
    private static final IlvMarker MINIMUM_INSTANCE_TREE_MARKER = new TriangularMarker(false);
    private static final IlvMarker AVERAGE_INSTANCE_TREE_MARKER = new OvalMarker(1f, 1f);
    private static final IlvMarker CROSS_VM_INSTANCE_TREE_MARKER = new CrossMarker();

    /**
     * Will create an instance of {@link ilog.views.chart.graphic.IlvMarker} based on the type of metric.
     *
     * @param type type of metric to create marker for
     * @return IlvMarker if the supplied metric is an InstanceTree based otherwise null
     */
    public static IlvMarker createInstanceTreeMarker(Metric.Type type) {
        IlvMarker instanceTreeMarker = null;
        if (type.equals(Metric.Type.MAX)) {
            instanceTreeMarker = MAXIMUM_INSTANCE_TREE_MARKER;
        } else if (type.equals(Metric.Type.MIN)) {
            instanceTreeMarker = MINIMUM_INSTANCE_TREE_MARKER;
        } else if (type.equals(Metric.Type.AVERAGE)) {
            instanceTreeMarker = AVERAGE_INSTANCE_TREE_MARKER;
        } else if (type.equals(Metric.Type.TAGGED_TREE)) {
            instanceTreeMarker = CROSS_VM_INSTANCE_TREE_MARKER;
        }
        return instanceTreeMarker;
    }
}
