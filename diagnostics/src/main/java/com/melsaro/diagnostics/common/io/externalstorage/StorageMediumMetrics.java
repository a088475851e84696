package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.modules.monitoring.CollectionMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitorMetric;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;

import java.util.Collection;

/**
 * Handles metrics for storage medium
 */
public class StorageMediumMetrics {
    /**
     * Holds the live free-block set, so this gauge tracks adds and removals without copying.
     */
    protected final CollectionMetric freeBlocksMetric;
    protected final LongCounterMetric totalBytesStoredMetric;
    /**
     * These metric names are empty strings, so callers must label them before publishing.
     */
    protected LongCounterMetric totalBytesReadMetric;
    protected IMonitorMetric totalSizeMetric;

    /**
     * The free-block collection is shared, not copied, so the metric follows the medium's
     * free-block set.
     */
    public StorageMediumMetrics(Collection<Block> freeBlockCollection, IMonitorMetric totalSizeMetric) {
        freeBlocksMetric = new CollectionMetric("", "", "", freeBlockCollection);
        totalBytesStoredMetric = new LongCounterMetric("", "", "");
        totalBytesReadMetric = new LongCounterMetric("", "", "");
        this.totalSizeMetric = totalSizeMetric;
    }

    /**
     * metric for total bytes written with this medium
     * @return metric
     */
    public LongCounterMetric getTotalBytesStoredMetric() {
        return totalBytesStoredMetric;
    }

    /**
     * metric for total bytes read from this medium
     * @return metric
     */
    public LongCounterMetric getTotalBytesReadMetric() {
        return totalBytesReadMetric;
    }

    /**
     *
     * @return metric for gauge of free blocks available
     */
    public CollectionMetric getFreeBlocksMetric() {
        return freeBlocksMetric;
    }

    /**
     * Protected visibility to maintain encapsulation.
     * @param length length of bytes from recent read to add to total read
     */
    protected synchronized void incrementBytesRead(int length) {
        totalBytesReadMetric.increment(length);
    }

    /**
     * synchronized to ensure consistency in case multiple threads are using the same medium
     * @param length length of bytes from recent write to add to store total
     */
    public synchronized void incrementBytesStored(int length) {
        totalBytesStoredMetric.increment(length);

    }

    /**
     * Simple total size metric.
     * @return metric for total size of medium
     */
    public IMonitorMetric getSizeMetric() {
        return totalSizeMetric;
    }
}
