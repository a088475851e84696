package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.meta.MetaDataFlags;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;
import java.util.Set;

/**
 * Interface representing a single Timed Summary Record, which is designed to
 * store information about a particular timestamp, and optionally a particular
 * duration.
 */
public interface Summary extends IAggregateRecord {
    /**
     * Key that identifies the entity this summary describes.
     */
    EntityKey getUniqueKey();

    /**
     * @return the 'name' of this entity, which may be different from previous
     *         names due to filtering, which might only retain the 'last name' of
     *         the entity.
     */
    String getName();

    Set<Metric> getMetrics();

    /**
     * Returns the metric of the given type corresponding to the given metric.
     *
     * @param metricType the requested metric type
     * @param metric     the metric to convert
     * @return the metric of the requested type
     */
    Metric getMetricOfTypeForMetric(Metric.Type metricType, Metric metric);

    /**
     * Returns the flag bits that apply to the chosen metric.
     */
    long getMetaDataFlagsForMetric(Metric selectedMetric);

    INodeData getDataForMetric(Metric metric);

    ArrayList<INodeData> getPath();

    /**
     * Set the path associated with this summary node.
     *
     * @param path the node path
     */
    void setParentPath(ArrayList<INode> path);

    /**
     * Compute the impacts of the given records on this summary.
     * <p/>
     * This method is invoked at the _target_ of the aggregation.
     *
     * @param fromTimedNonWaitSampleRecord data being sampled
     */
    void updateContributionValues(ITimedRecord fromTimedNonWaitSampleRecord, IAggregateRecord parentRecord, ITimedRecord parentSampleRecord);

    /**
     * Recomputes values that depend on the summary's time span, such as per-second rates.
     */
    void updateDurationBasedValues(long duration);

    MetaDataFlags getMetaDataFlags();

    void setMetaDataFlags(MetaDataFlags metaDataFlags);

    public static interface ICollationContext extends IAggregationContext {
    }

    /**
     * Adds child tree-type bits to the stored mask by OR, in the same way as
     * ITreeNode.Helper.getChildTypes.
     */
    void addChildTypes(long childTypes);

    long getChildTypes();
}
