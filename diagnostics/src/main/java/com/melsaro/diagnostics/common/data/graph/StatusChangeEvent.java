package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.util.ReflectionHelper;

import java.util.Date;

/**
 * Object that encapsulates all information necessary to describe a status change.
 */
public class StatusChangeEvent {
    /**
     * Node, statuses, granularity and timestamp are fixed at construction. The metric summary and
     * type can be changed later through protected setters.
     */
    private final INode<?> node;
    private final INode<?> responsibleNode;
    private final byte oldStatus;
    private final byte newStatus;
    private final IGranularity granularity;
    private final long timestamp;
    private IMetricSummary metricSummary;
    private Metric.Type metricType;

    /**
     * Initializes instance of StatusChangeEvent.
     *
     * @param node             The node whose status has changed.
     * @param oldStatus        The previous status of node.
     * @param newStatus        The current status of node.
     * @param granularity      The granularity applicable to the status change.
     * @param timestamp        The timestamp applicable to the status change.
     * @param responsibleNode  The node in whose subtree the red node is.
     * @param metricTypeToCalc Description of the metric type to be used in the calculation.
     */
    public StatusChangeEvent(
            INode<?> node,
            byte oldStatus,
            byte newStatus,
            final IGranularity granularity,
            final long timestamp,
            INode<?> responsibleNode,
            final Metric.Type metricTypeToCalc) {
        // Passes no metric summary; the full constructor turns a null type into AVERAGE.
        this(node, oldStatus, newStatus, granularity, timestamp, responsibleNode, null, metricTypeToCalc);
    }

    /**
     * Copy constructor.
     *
     * @param that The event to copy.
     */
    protected StatusChangeEvent(final StatusChangeEvent that) {
        // Copies references, not deep state: the new event shares the nodes, granularity and
        // summary with the original.
        this(
                that.node,
                that.oldStatus,
                that.newStatus,
                that.granularity,
                that.timestamp,
                that.responsibleNode,
                that.metricSummary,
                that.metricType);
    }

    public StatusChangeEvent(
            INode<?> node,
            byte oldStatus,
            byte newStatus,
            final IGranularity granularity,
            final long timestamp,
            INode<?> responsibleNode,
            final IMetricSummary metricSummary) {
        // Passing a null type makes the full constructor default it to AVERAGE.
        this(
                node,
                oldStatus,
                newStatus,
                granularity,
                timestamp,
                responsibleNode,
                metricSummary,
                null);
    }

    /**
     * Initializes instance of StatusChangeEvent.
     *
     * @param node             The node whose status has changed.
     * @param oldStatus        The previous status of node.
     * @param newStatus        The current status of node.
     * @param granularity      The granularity applicable to the status change.
     * @param timestamp        The timestamp applicable to the status change.
     * @param responsibleNode  The node in whose subtree the red node is.
     * @param metricSummary    The summary root of the subtree load
     *                         used to generate this status change.
     * @param metricTypeToCalc Description of the metric type to be used in the calculation;
     *                         null means AVERAGE.
     */
    public StatusChangeEvent(
            INode<?> node,
            byte oldStatus,
            byte newStatus,
            final IGranularity granularity,
            final long timestamp,
            INode<?> responsibleNode,
            final IMetricSummary metricSummary,
            Metric.Type metricTypeToCalc) {
        this.node = node;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.granularity = granularity;
        this.timestamp = timestamp;
        this.responsibleNode = responsibleNode;
        this.metricSummary = metricSummary;
        // Null becomes AVERAGE, so after construction the type is never null; only setMetricType
        // can make it null later.
        this.metricType = (null != metricTypeToCalc) ? metricTypeToCalc : Metric.Type.AVERAGE;
    }

    /**
     * @return The node whose status has changed.
     */
    public INode<?> getNode() {
        return this.node;
    }

    /**
     * @return The previous status of the node.
     */
    public byte getOldStatus() {
        return this.oldStatus;
    }

    /**
     * @return The new status of the node.
     */
    public byte getNewStatus() {
        return this.newStatus;
    }

    /**
     * @return The timestamp applicable to the status change.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * @return The Granularity, the GroupBy of which is applicable to the state
     *         change.
     */
    public IGranularity getGranularity() {
        return this.granularity;
    }

    /**
     * @return The node in whose subtree the red node is.
     */
    public INode<?> getResponsibleNode() {
        return this.responsibleNode;
    }

    /**
     * @return The summary root of the subtree load used to
     *         generate this status change.
     */
    public IMetricSummary getMetricSummary() {
        return metricSummary;
    }

    /**
     * @return The description of the metric type to be used in the calculation.
     */
    public Metric.Type getMetricType() {
        return metricType;
    }

    /**
     * The base class never supplies a summary and always reports false.
     */
    public boolean ensureMetricSummary() {
        return false;
    }

    /**
     * @return the GroupBy on which the status change was computed, taken
     *         from the granularity.
     */
    public GroupBy getGroupBy() {
        // Throws NullPointerException if the event was built with a null granularity.
        return granularity.getGroupBy();
    }

    /**
     * Post-init (post de-serialization) setter for metric summary, for the case
     * when the object is not available on construction.
     *
     * @param metricSummary The metric summary.
     */
    protected void setMetricSummary(IMetricSummary metricSummary) {
        this.metricSummary = metricSummary;
    }

    /**
     * Post-init (post de-serialization) setter for metric type, for the case
     * when the object is not available on construction.
     *
     * @param metricType The metric type.
     */
    protected void setMetricType(Metric.Type metricType) {
        // Unlike the constructor, this does not default null to AVERAGE.
        this.metricType = metricType;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Status changed from ").append(oldStatus);
        builder.append(" to ").append(newStatus);
        // Reads the timestamp as milliseconds since the epoch.
        builder.append(" at ").append(new Date(timestamp));
        // Requires non-null node and responsibleNode with data; a null one throws here.
        builder.append(" for entity ").append(node.getData().getDisplayName());
        builder.append(" of type ").append(
                ReflectionHelper.getClassName(node.getData().getClass()));
        builder.append("; responsible node ").append(responsibleNode.getData().getDisplayName());

        if (null != metricSummary) {
            builder.append("; ").append(metricSummary);
        }

        // AVERAGE is left out as the default, so only other types are printed.
        if (metricType != Metric.Type.AVERAGE) {
            builder.append("; metric type[").append(metricType).append(']');
        }

        return builder.toString();
    }
}
