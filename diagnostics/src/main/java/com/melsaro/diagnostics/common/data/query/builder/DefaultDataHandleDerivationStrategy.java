/*
 * Builds each derived handle by passing its parent straight to the matching handle constructor,
 * together with the type, filters, metric or tree summary, unchanged. Only deriveSummaryDataHandle
 * adds logic: when the chosen node came from a distributed source, it tags the new summary handle
 * with that server id.
 */
package com.melsaro.diagnostics.common.data.query.builder;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.node.DistributedNodeData;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;
import com.melsaro.diagnostics.common.data.query.builder.handles.DataHandleFactory;
import com.melsaro.diagnostics.common.data.query.builder.handles.EntityKeySetDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.InstanceTreeDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.SummaryDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.SummarySetDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.TrendDataHandle;
import com.melsaro.diagnostics.common.io.INodeData;

public class DefaultDataHandleDerivationStrategy implements DataHandleDerivationStrategy {

    public SummarySetDataHandle deriveDrillDownDataHandle(
            final SummaryDataHandle parent,
            final DataHandleFactory.DataHandleType type,
            final FilterSet extraFilters) {
        // Drill-down and entity key set handles are built from the same three arguments; only the
        // class returned differs.
        return new SummarySetDataHandle(parent, type, extraFilters);
    }

    public EntityKeySetDataHandle deriveEntityKeySetDataHandle(
            final SummaryDataHandle parent,
            final DataHandleFactory.DataHandleType type,
            final FilterSet extraFilters) {
        return new EntityKeySetDataHandle(parent, type, extraFilters);
    }

    public TrendDataHandle deriveTrendDataHandle(final SummaryDataHandle parent, final Metric metric) {
        return new TrendDataHandle(parent, metric);
    }

    public InstanceTreeDataHandle deriveInstanceTreeDataHandle(
            final SummaryDataHandle parent,
            final TreeSummary treeSummary) {
        return new InstanceTreeDataHandle(parent, treeSummary);
    }

    public SummaryDataHandle deriveSummaryDataHandle(
            final SummarySetDataHandle parent,
            final INodeData nodeData,
            final FilterSet summaryFilterSet) {
        // The handle is built first so the server id can be set on it afterwards; for ordinary
        // nodes it is returned as built.
        final SummaryDataHandle dataHandle = new SummaryDataHandle(parent, summaryFilterSet);
        // Only DistributedNodeData carries a source server. Any other INodeData, or null, fails
        // instanceof, so setLocalServerId is never called for it.
        if (nodeData instanceof DistributedNodeData) {
            final DistributedNodeData dnd = (DistributedNodeData) nodeData;
            final String server = dnd.getDistributedSource();
            // The distributed source string is passed on as-is, including null if the node returns
            // null.
            dataHandle.setLocalServerId(server);
        }
        return dataHandle;
    }

}
