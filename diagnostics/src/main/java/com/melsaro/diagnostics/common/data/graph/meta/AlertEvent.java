/*
 * Records one alert firing for a status change. The constructor copies the node path key,
 * grouping, timestamp, alert name and new status from the StatusChangeEvent, picks a metric type,
 * and copies value, threshold, percent over threshold, units and metric path key from the event's
 * metric summary. The two entity keys are set afterwards through their setters, and writeJson
 * needs them to emit the entity path and the violating metric sub-path ahead of the scalar fields.
 * equals and hashCode look only at path key, timestamp, alert name, status and meta data flags.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IMetricSummary;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.StatusChangeEvent;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.query.EntityKeyHolder;
import com.melsaro.diagnostics.common.data.graph.query.MetaDataFlagsHolder;
import com.melsaro.diagnostics.common.data.graph.query.ThresholdViolationDetailsHolder;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stored copy of Alert-related data for a specific status change.
 */
public class AlertEvent extends MetaDataFlagsHolder implements Serializable, EntityKeyHolder, ThresholdViolationDetailsHolder,
                                JsonSerialization {

    @SuppressWarnings({"UnusedDeclaration"})
    static final long serialVersionUID = 3766991879774383375L;

    /**
     * Transient, so it is not part of the serialized form; equals and hashCode handle a null
     * value.
     */
    private transient Long pathKey;
    private final transient GroupBy groupBy;

    private final long timestamp;
    private final String alertName;
    private final byte status;

    /**
     * Kept as an ordinal; getMetricType resolves it with Metric.Type.get, while writeJson indexes
     * Metric.Type.values() directly.
     */
    private final int metricTypeOrdinal;
    private final double metricValue;

    // additional details about the violation beyond the value
    private final double thresholdValue;
    /**
     * Held as a percentage; writeJson divides by 100, so 25.0 is written as 0.25.
     */
    private final double percentOverThreshold;
    /**
     * Null when the status change had no metric summary; AlertEventHolder skips such events when
     * writing JSON.
     */
    private final Metric.Units metricUnits;

    /**
     * not final since it is set after construction
     */
    private EntityKey entityKey;


    /**
     * Part of equals and hashCode, so two events that differ only in flags are not equal.
     */
    private long metaDataFlags = 0L;

    /**
     * Path key of the summary's metric node, or null when there was no summary.
     */
    private final transient Long metricPathKey;

    @Override
    public String toString() {
        return "AlertEvent{" +
                "pathKey=" + pathKey +
                ", groupBy=" + groupBy +
                ", timestamp=" + timestamp +
                ", alertName='" + alertName + '\'' +
                ", status=" + status +
                ", metricValue=" + metricValue +
                ", thresholdValue=" + thresholdValue +
                ", percentOverThreshold=" + percentOverThreshold +
                ", metricUnits=" + metricUnits +
                ", entityKey=" + entityKey +
                ", metaDataFlags=" + metaDataFlags +
                ", metricPathKey=" + metricPathKey +
                ", metricEntityKey=" + metricEntityKey +
                '}';
    }

    /**
     * Only the name and metric type ordinal are read from the alert; everything else comes from
     * the status change event, whose node must be non-null.
     */
    public AlertEvent(final Alert alert, final StatusChangeEvent statusChangeEvent) {
        this.pathKey = statusChangeEvent.getNode().getPathKey();
        this.groupBy = statusChangeEvent.getGroupBy();
        this.timestamp = statusChangeEvent.getTimestamp();
        this.alertName = alert.getName();
        this.status = statusChangeEvent.getNewStatus();

        final Metric.Type metricType;
        // When the changed node is itself a metric, the alert's configured type (AVERAGE unless
        // set) applies; otherwise the type carried by the event is used.
        if (statusChangeEvent.getNode().getData() instanceof MetricData) { // the node itself is a metric
            metricTypeOrdinal = alert.getMetricTypeOrdinal();
            metricType = Metric.Type.values()[metricTypeOrdinal];
        } else {
            metricType = statusChangeEvent.getMetricType();
            metricTypeOrdinal = metricType.ordinal(); // just save the metric type itself
        }

        final IMetricSummary metricSummary = statusChangeEvent.getMetricSummary();
        // without a summary all values are stored as zero
        if (metricSummary != null) {
            metricValue = metricSummary.getValue(statusChangeEvent);
            thresholdValue = metricSummary.getThreshold(metricType);
            percentOverThreshold = metricSummary.getPercentOverThreshold(statusChangeEvent);
            // The summary's metric node is cast to MetricData, and the units are those of its
            // metric for the chosen type.
            metricUnits = ((MetricData) metricSummary.getMetricNode().getData()).getMetric(metricType).getUnits();
            metricPathKey = metricSummary.getMetricNode().getPathKey();
        } else {
            metricValue = 0;
            thresholdValue = 0;
            percentOverThreshold = 0;
            metricUnits = null;
            metricPathKey = null;
        }
    }


    public long getTimestamp() {
        return timestamp;
    }


    public String getAlertName() {
        return alertName;
    }


    public EntityKey getEntityKey() {
        return entityKey;
    }


    public byte getStatus() {
        return status;
    }

    public Metric.Type getMetricType() {
        return Metric.Type.get(metricTypeOrdinal);
    }

    public double getMetricValue() {
        return metricValue;
    }

    /**
     * @return the value of the metric when the violation occurred, or null if it is zero
     */
    public Double getViolationValue() {
        // An event built without a summary stores 0 here, so it reports null; a real reading of
        // exactly 0 also reports null.
        if (getMetricValue() == 0) {
            return null;
        }
        return new Double(metricValue);
    }


    public double getThresholdValue() {
        return thresholdValue;
    }


    public double getPercentOverThreshold() {
        return percentOverThreshold;
    }


    public Metric.Units getMetricUnits() {
        return metricUnits;
    }


    public Long getPathKey() {
        return pathKey;
    }

    /**
     * sets the NodeDataPathKey for this alert event.
     *
     * @param newKey null ok.
     */
    public void setEntityKey(EntityKey newKey) {
        this.entityKey = newKey;
    }

    public long getMetaDataFlagBits() {
        return metaDataFlags;
    }

    public void setMetaDataFlags(long metaDataFlags) {
        this.metaDataFlags = metaDataFlags;
    }

    // may be null
    private EntityKey metricEntityKey;

    public EntityKey getResponsibleMetricKey() {
        return metricEntityKey;
    }

    /**
     * sets the NodeDataPathKey for the metric responsible for the alert.
     *
     * @param newKey null ok.
     */
    public void setResponsibleMetricKey(EntityKey newKey) {
        this.metricEntityKey = newKey;
    }

    public Long getMetricPathKey() {

        return metricPathKey;
    }

    /**
     * The same value as getTimestamp, boxed.
     */
    public Long getViolationTimestamp() {
        return timestamp;
    }


    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        else if (!(o instanceof AlertEvent)) {
            return false;
        }

        AlertEvent event = (AlertEvent) o;

        // Metric value, threshold, units, group by and both entity keys are ignored, so events
        // that agree on the five compared fields are equal even if their measurements differ.
        if (metaDataFlags != event.metaDataFlags) {
            return false;
        }
        else if (status != event.status) {
            return false;
        }
        else if (timestamp != event.timestamp) {
            return false;
        }
        else if (alertName != null ? !alertName.equals(event.alertName) : event.alertName != null) {
            return false;
        }
        else if (pathKey != null ? !pathKey.equals(event.pathKey) : event.pathKey != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        // Combines exactly the fields equals compares, each long folded by xor of its high and low
        // halves, so equal events hash alike.
        int result = pathKey != null ? pathKey.hashCode() : 0;
        result = 29 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 29 * result + (alertName != null ? alertName.hashCode() : 0);
        result = 29 * result + (int) status;
        result = 29 * result + (int) (metaDataFlags ^ (metaDataFlags >>> 32));
        return result;
    }

    public GroupBy getGroupBy() {
        return groupBy;
    }

    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
        // Writes object members without surrounding braces; the caller supplies them. The entity
        // path is written only for a NodeDataPathKey and is followed by a comma because the scalar
        // pairs always follow.
        if (entityKey instanceof NodeDataPathKey) {
            ((NodeDataPathKey)entityKey).writeJson(output, context);

            output.write(",");

            // violating_metric is emitted only when the event's own entity is not a metric and the
            // responsible metric key is a path key.
            if (!(entityKey.getLast() instanceof MetricData) && metricEntityKey instanceof NodeDataPathKey) {

                output.write(JsonUtil.getJsonName("violating_metric"));
                output.write("{");
                ArrayList<INodeData> metricEntityNodeDatas = metricEntityKey.getNodeDataPath();
                int metricEntityNodeDatasSize = metricEntityNodeDatas.size();
                // Copies the nodes from index entityKey.getSize() onward; for example an entity
                // key of size 2 and a metric path of 4 nodes copies indices 2 and 3, and a metric
                // path no longer than the entity key gives an empty sub-path.
                ArrayList<INodeData> subPathList = new ArrayList<INodeData>();
                // the part of the metric path below this event's entity
                for (int i = ((NodeDataPathKey) entityKey).getSize(); i < metricEntityNodeDatasSize; i++ ) {
                    subPathList.add(metricEntityNodeDatas.get(i));
                }

                // The raw List cast lets the INodeData list be passed to the NodeDataPathKey
                // constructor.
                NodeDataPathKey subPath = new NodeDataPathKey((List) subPathList);
                subPath.writeJson(output, context);

                output.write ("}");
                output.write(",");
            }
        }


        output.write(JsonUtil.getJsonNameValuePair("ts", Long.valueOf(timestamp)));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("name", alertName));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("s", Byte.valueOf(status)));
        output.write(",");
        // m_type is the key of the stored metric type, not its name.
        output.write(JsonUtil.getJsonNameValuePair("m_type", getMetricType().getKey()));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("v", Double.valueOf(metricValue)));
        output.write(",");
        // fv repeats the raw value formatted with units derived from the metric type and the
        // stored units.
        output.write(JsonUtil.getFormattedJsonNameValuePair("fv", Double.valueOf(metricValue),
                Metric.Type.values()[metricTypeOrdinal].getUnits(metricUnits)));

        output.write(",");
        // The threshold pair is keyed by the THRESHOLD type's abbreviation, followed by a
        // formatted copy.
        output.write(JsonUtil.getJsonNameValuePair(Metric.Type.THRESHOLD.getAbbreviation(), Double.valueOf(thresholdValue)));
        output.write(",");
        output.write(JsonUtil.getFormattedJsonNameValuePair(
                        JsonUtil.getFormattedMetricTypeName(Metric.Type.THRESHOLD), Double.valueOf(thresholdValue),
                        Metric.Type.THRESHOLD.getUnits(metricUnits))
        );

        output.write(",");
        // Written as a fraction, matching the percent-to-fraction division noted on the field.
        output.write(JsonUtil.getJsonNameValuePair(Metric.Type.VALUE_OVER_THRESHOLD.getAbbreviation(),
                Double.valueOf(percentOverThreshold / 100)));
        output.write(",");
        output.write(JsonUtil.getFormattedJsonNameValuePair(
                        JsonUtil.getFormattedMetricTypeName(Metric.Type.VALUE_OVER_THRESHOLD),
                        Double.valueOf(percentOverThreshold / 100),
                        Metric.Type.VALUE_OVER_THRESHOLD.getUnits(metricUnits))
        );
        output.write(",");
        // The message text is built by AlertUtil from this event's getters.
        output.write(JsonUtil.getJsonNameValuePair("msg",
                AlertUtil.getFormattedViolationString(this)));


        // metaDataFlags is not written
    }


}
