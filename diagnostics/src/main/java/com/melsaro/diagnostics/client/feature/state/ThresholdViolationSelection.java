/*
 * Adds to a selection the metric key blamed for a threshold violation and the time of that
 * violation.
 */
package com.melsaro.diagnostics.client.feature.state;

import com.melsaro.diagnostics.common.data.graph.EntityKey;

public class ThresholdViolationSelection extends DiagnosticsFeatureSelection {
    private EntityKey responsibleMetric;
    /**
     * Boxed so it may be null; neither this field nor responsibleMetric affects equals or
     * hashCode, which are inherited and use only the key or name.
     */
    private Long timestamp;

    public ThresholdViolationSelection(EntityKey key, long flags, EntityKey responsibleMetric, Long timestamp) {
        super(key, flags);
        this.responsibleMetric = responsibleMetric;
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public EntityKey getResponsibleMetric() {
        return responsibleMetric;
    }
    
    public void setResponsibleMetric(EntityKey responsibleMetric) {
        this.responsibleMetric = responsibleMetric;
    }
    
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
 }
