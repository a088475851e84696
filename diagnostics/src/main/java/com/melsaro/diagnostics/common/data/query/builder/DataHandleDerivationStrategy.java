/*
 * Declares how new data handles are built from an existing one, so callers can drill down from a
 * summary, fetch its trends or instance trees, or go from a summary set back to one summary
 * without naming the concrete handle classes. Each method takes the parent handle plus what
 * narrows it, and returns the derived handle; DefaultDataHandleDerivationStrategy is the plain
 * version that builds each handle from its parent.
 */
package com.melsaro.diagnostics.common.data.query.builder;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;
import com.melsaro.diagnostics.common.data.query.builder.handles.DataHandleFactory;
import com.melsaro.diagnostics.common.data.query.builder.handles.EntityKeySetDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.InstanceTreeDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.SummaryDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.SummarySetDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.TrendDataHandle;
import com.melsaro.diagnostics.common.io.INodeData;

public interface DataHandleDerivationStrategy {

    /**
     * Builds a set handle one level below a summary, of the given handle type and narrowed by
     * extraFilters.
     */
    SummarySetDataHandle deriveDrillDownDataHandle(
            final SummaryDataHandle parent,
            final DataHandleFactory.DataHandleType drillDownType,
            final FilterSet extraFilters
    );

    EntityKeySetDataHandle deriveEntityKeySetDataHandle(
            final SummaryDataHandle parent,
            final DataHandleFactory.DataHandleType drillDownType,
            final FilterSet extraFilters
    );

    TrendDataHandle deriveTrendDataHandle(final SummaryDataHandle parent, final Metric metric);

    InstanceTreeDataHandle deriveInstanceTreeDataHandle(
            final SummaryDataHandle parent,
            final TreeSummary summary
    );

    /**
     * The step back down: builds a summary handle for one node of a summary set, with
     * drillFilterSet applied.
     */
    SummaryDataHandle deriveSummaryDataHandle(
            final SummarySetDataHandle parent,
            final INodeData nodeData,
            final FilterSet drillFilterSet
    );
}
