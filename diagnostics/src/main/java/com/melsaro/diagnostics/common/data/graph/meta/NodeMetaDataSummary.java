package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.query.EntityKeyHolder;
import com.melsaro.diagnostics.common.data.graph.query.MetaDataFlagsHolder;
import com.melsaro.diagnostics.common.data.graph.query.ThresholdViolationDetailsHolder;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.List;

/**
 * Per-entity summary of a NodeMetaData, refreshed through summarize. Equality and hash use only
 * flags, description, pathKey and alertLastFired.
 */
public class NodeMetaDataSummary extends MetaDataFlagsHolder implements Serializable, EntityKeyHolder,
        ThresholdViolationDetailsHolder, JsonSerialization {

    static final long serialVersionUID = 4093154080585181651L;

    private String description = null;
    // Descriptions indexed by INodeMetaDataItem.Type ordinal.
    String[] descriptions = null;
    private EntityKey entityKey = null;
    private long pathKey;
    private Long alertLastFired;
    private long cpRuleUntilTime = 0; // if callprofilerule is in here store the until time
    private boolean keepAfterExpired = false; // if its an expired call profile rule keep it after it expires
    private Double violationValue = null;
    private transient Long metricPathKey;
    private EntityKey metricEntityKey = null;

    // Default to no throttling.
    private long flags = 0L;
    private int metricTypeOrdinal = Metric.Type.AVERAGE.ordinal();

    // Needs to be here to allow old persisted data to be deserialized
    private boolean serializedAfterMetricTypeOrdinalWasAdded = true;

    public NodeMetaDataSummary(Metric.Type metricType, NodeMetaData newData) {
        summarize(metricType, newData);
    }

    /**
     * Overwrites the summary from newData. The type, flags, description and call profile rule
     * state are always replaced, while alertLastFired survives only when newData still holds an
     * ALERT item.
     */
    public final void summarize(Metric.Type metricType, NodeMetaData newData) {
        metricTypeOrdinal = metricType.ordinal();
        flags = newData.getFlags();
        description = newData.getDescription();
        if (!newData.hasMetaDataOfType(INodeMetaDataItem.Type.ALERT)) {
            // If an NodeMetaData does not represent an Alert, we should not keep its
            // alertLastFired value because the NodeMetaData might represent a
            // different object then, and the old value should not be associated with
            // the new object.
            alertLastFired = null;
        }

        // A CPRULE type whose item comes back null is treated the same as having no rule. The
        // until time then becomes 0 and nothing is kept after expiry.
        if (newData.hasMetaDataOfType(INodeMetaDataItem.Type.CPRULE)) {
            CallProfileRuleMetadata cpr = (CallProfileRuleMetadata)
                    newData.getMetaDataItem(INodeMetaDataItem.Type.CPRULE);
            if (cpr != null) {
                this.keepAfterExpired = cpr.keepAfterExpired;
                cpRuleUntilTime = cpr.getCallProfileRule().getUntil();
            } else {
                cpRuleUntilTime = 0;
                keepAfterExpired = false;
            }
        } else {
            cpRuleUntilTime = 0;
            keepAfterExpired = false;
        }

        // The array is rebuilt at full enum length each time, so indexing by any ordinal is in
        // range. Absent types get "" rather than null, which keeps them apart from the pre-array
        // fallback in getDescription(type).
        INodeMetaDataItem.Type[] types = INodeMetaDataItem.Type.values();
        descriptions = new String[types.length];
        for (INodeMetaDataItem.Type type : types) {
            if (newData.hasMetaDataOfType(type)) {
                descriptions[type.ordinal()] = newData.getDescription(type);
            } else {
                descriptions[type.ordinal()] = "";
            }
        }
    }

    @Override
    public long getMetaDataFlagBits() {
        long expireNow = System.currentTimeMillis();
        return getMetaDataFlags(expireNow);
    }

    /**
     * Reads flags for a given "now" so callers can evaluate expiry at a chosen time. This call
     * also writes the result back into flags, so expiry is remembered.
     */
    public long getMetaDataFlags(long expireNow) {
        // 0x8 marks a call profile rule, 0x10 its one-off/expired state
        if ((flags & 8L) != 0) {
            // If its not in effect, expire it and remove any flags related to it.
            // If its already expired we need to check the expire flag and remove it if appropriate.
            if (cpRuleUntilTime < expireNow) {
                // An expired rule that should not be kept loses both 0x8 and 0x10 (0x18 =
                // 0x8|0x10). A kept rule stays marked and gains 0x10, and repeating this leaves
                // the flags unchanged.
                if (!keepAfterExpired) {
                    flags &= ~0x18L;
                } else {
                    flags |= 0x10L;
                }
            }
        }
        return flags;
    }

    /**
     * Get the description of this entity.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the EntityKey for the represented entity or object.
     */
    @Override
    public EntityKey getEntityKey() {
        return entityKey;
    }

    @Override
    public Metric.Type getMetricType() {
        // The ordinal is stored instead of the enum, so reordering Metric.Type constants changes
        // how persisted summaries read back.
        return Metric.Type.get(metricTypeOrdinal);
    }

    public long getPathKey() {
        return pathKey;
    }


    /**
     * The key and path key are always set together so they stay consistent.
     */
    public void setEntityKey(long pathKey, EntityKey entityKey) {
        this.entityKey = entityKey;
        this.pathKey = pathKey;
    }

    /**
     * Get the time the responsible metric last transitioned from a non-alerting state to an alerting state
     */
    public Long getAlertLastFired() {
        return alertLastFired;
    }

    public void setAlertLastFired(Long alertLastFired) {
        this.alertLastFired = alertLastFired;
    }

    /**
     * Get the value of the metric that has violated one or more thresholds.  Returns null to indicate that
     * this object does not represent an Alert.
     */
    @Override
    public Double getViolationValue() {
        return violationValue;
    }

    public void setViolationValue(Double violationValue) {
        this.violationValue = violationValue;
    }

    /**
     * @return Null if this object does not represent an Alert.
     */
    @Override
    public EntityKey getResponsibleMetricKey() {
        return metricEntityKey;
    }

    public void setResponsibleMetricKey(EntityKey metricEntityKey) {
        this.metricEntityKey = metricEntityKey;
    }

    /**
     * @return Null if this object does not represent an Alert.
     */
    @Override
    public Long getViolationTimestamp() {
        // The violation timestamp is the same value as alertLastFired, not a separate field.
        return alertLastFired;
    }

    /**
     * Get the path key for the metric for which this meta data was summarized.
     */
    public Long getMetricPathKey() {
        // metricPathKey is transient, so it is null after deserialization until set again.
        return metricPathKey;
    }

    public void setMetricPathKey(Long metricPathKey) {
        this.metricPathKey = metricPathKey;
    }

    /**
     * Deserialized summaries must go through here so older streams get their flags or metric type
     * repaired.
     */
    public static final NodeMetaDataSummary createFromStream(ObjectInputStream ois) throws ClassNotFoundException,
            IOException {
        NodeMetaDataSummary summary = (NodeMetaDataSummary) ois.readObject();

        // Older streams lack this field, so it deserializes as false. Newly built objects start
        // with it true.
        if (!summary.serializedAfterMetricTypeOrdinalWasAdded) {
            // We need to handle old serialized data that might have random values in
            // previously unused parts of the flags variable.
            if (summary.flags == 0xBADF00DL) {
                summary.flags = 0;
            } else {
                summary.metricTypeOrdinal = Metric.Type.AVERAGE.ordinal();
            }
        }

        return summary;
    }

    @Override
    public String toString() {
        String name = EntityKeyHelper.getDisplayName(entityKey);
        // Example: a display name "Foo/Bar" becomes "foobar". A null name gives "".
        return null == name ? "" : name.toLowerCase().replaceAll("/", "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeMetaDataSummary)) {
            return false;
        }

        final NodeMetaDataSummary nodeMetaDataSummary = (NodeMetaDataSummary) o;

        if (flags != nodeMetaDataSummary.flags) {
            return false;
        }
        if (alertLastFired != null ? !alertLastFired.equals(nodeMetaDataSummary.alertLastFired)
                : nodeMetaDataSummary.alertLastFired != null) {
            return false;
        }
        if (description != null ? !description.equals(nodeMetaDataSummary.description)
                : nodeMetaDataSummary.description != null) {
            return false;
        }
        if (pathKey != nodeMetaDataSummary.pathKey) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = 17;
        result = 29 * result + (int) (flags ^ (flags >>> 32));
        result = 29 * result + (description != null ? description.hashCode() : 0);
        result = 29 * result + (int) (pathKey ^ (pathKey >>> 32));
        result = 29 * result + (alertLastFired != null ? alertLastFired.hashCode() : 0);
        return result;
    }

    /**
     * Without the descriptions array (older data), every type falls back to the single
     * description.
     */
    public String getDescription(INodeMetaDataItem.Type type) {
        if (descriptions == null) {
            return description;
        } else {
            return descriptions[type.ordinal()];
        }
    }

    @Override
    public void writeJson(Writer output, Context context) throws IOException {
        output.append('{');
        JsonUtil.write(output, "alert_name", description);
        output.append(',');
        JsonUtil.write(output, "last_fired", alertLastFired);
        output.append(',');
        JsonUtil.write(output, "metric_type", getMetricType().getAbbreviation());
        output.append(',');
        // This assumes entityKey was set via setEntityKey. A summary without one fails here.
        new NodeDataPathKey((List) entityKey.getNodeDataPath()).writeJson(output, context);
        output.append('}');
    }
}
