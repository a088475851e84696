/*
 * Counts its own total plus the live values of registered constituent metrics, summed on every
 * read. Removing a constituent can fold its final value into this counter so the total does not
 * drop. The constituent set is created, changed and walked only while holding this instance's
 * lock.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import java.util.HashSet;
import java.util.Set;

public class CompoundLongCounterMetric extends LongCounterMetric {
    /**
     * Created lazily on the first addMetric; being a HashSet, an equal metric added twice is
     * counted once.
     */
    private Set<IMonitorMetric> constituentMetrics;
    private boolean includeRemovedMetrics;

    public CompoundLongCounterMetric(String name, String type, String description) {
        this(name,type,description,true);
    }

    public CompoundLongCounterMetric(String name, String type, String description, boolean includeRemovedMetrics) {
        super(name, type, description);
        this.includeRemovedMetrics = includeRemovedMetrics;
        constituentMetrics = null;
    }

    public synchronized void addMetric(IMonitorMetric metric) {
        if (null == constituentMetrics) {
            constituentMetrics = new HashSet<IMonitorMetric>();
        }
        constituentMetrics.add(metric);
    }

    public synchronized void removeMetric(IMonitorMetric metric) {
        if (null != constituentMetrics) {
            // Only a metric that was actually present is folded in; example: own 5 with
            // constituents 3 and 4 gives 12, and removing the 4 leaves own 9 and the total still
            // 12.
            if (constituentMetrics.remove(metric) && includeRemovedMetrics) {
                this.increment(metric.longValue());
            }
        }
    }

    public Number getValue() {
        return longValue();
    }

    public long longValue() {
        long count = super.longValue();
        synchronized (this) {
            if (null != constituentMetrics) {
                for (IMonitorMetric metric : constituentMetrics) {
                    count += metric.longValue();
                }
            }
        }

        return count;
    }

    public void clear() {
        throw new UnsupportedOperationException("can't clear compound metrics");
    }

    /**
     *  Clears this counter and all constituent metrics while holding
     *  the lock on this instance.
     */
    public void clearAll() {
        synchronized (this) {
            super.clear();
            if (null != constituentMetrics) {
                for (IMonitorMetric metric : constituentMetrics) {
                    metric.clear();
                }
            }
        }
    }
}
