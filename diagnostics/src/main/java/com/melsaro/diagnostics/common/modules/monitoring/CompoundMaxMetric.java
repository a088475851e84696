/*
 * Reports the largest current value among registered MaxValueMetric constituents, read on every
 * call; it holds no value of its own and cannot be cleared.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import java.util.ArrayList;
import java.util.List;

public class CompoundMaxMetric extends AbstractMonitorMetric {
    /**
     * Created lazily; being a list, the same metric may be added more than once and remove drops
     * one occurrence.
     */
    private List<MaxValueMetric> constituentMetrics = null;

    public CompoundMaxMetric(String name, String type, String description) {
        super(name, type, description);
    }

    public synchronized void addMetric(MaxValueMetric metric) {
        if (null == constituentMetrics) {
            constituentMetrics = new ArrayList<MaxValueMetric>(10);
        }
        constituentMetrics.add(metric);
    }

    public synchronized void removeMetric(MaxValueMetric metric) {
        if (null != constituentMetrics) {
            constituentMetrics.remove(metric);
        }
    }

    public Number getValue() {
        return longValue();
    }

    public long longValue() {
        // Starts at 0, so with no constituents, or only negative values, the result is 0.
        long max = 0;
        synchronized (this) {
            if (null != constituentMetrics) {
                for (MaxValueMetric metric : constituentMetrics) {
                    long value = metric.longValue();
                    if (value > max) {
                        max = value;
                    }
                }
            }
        }

        return max;
    }

    public void clear() {
        throw new UnsupportedOperationException("can't clear compound metrics");
    }
}
