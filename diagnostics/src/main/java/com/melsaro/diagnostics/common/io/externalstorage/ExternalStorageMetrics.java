/*
 * Base for external storage metric providers. It sums each registered medium's bytes-stored and
 * bytes-read counters into compound totals and keeps counters for IO and non-IO errors.
 * registerMetrics publishes the totals, a rate metric for each of the four counters, and the ratio
 * of bytes read to bytes stored. A medium's counters count toward the totals only between
 * registerMedium and unregisterMedium.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.modules.monitoring.CompoundLongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RateMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RatioMetric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

public abstract class ExternalStorageMetrics implements IMetricProvider {

    private static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
    
    private static final String METRIC_DESCRIPTION_BYTES_STORED_COUNT = "metric.description.externalstoragemanager.bytes.stored.count";
    private static final String METRIC_DESCRIPTION_BYTES_READ_COUNT = "metric.description.externalstoragemanager.bytes.read.count";
    private static final String METRIC_DESCRIPTION_BYTES_STORED_RATE = "metric.description.externalstoragemanager.bytes.stored.rate";
    private static final String METRIC_DESCRIPTION_BYTES_READ_RATE = "metric.description.externalstoragemanager.bytes.read.rate";
    private static final String METRIC_DESCRIPTION_STORAGE_READ_RATIO = "metric.description.externalstoragemanager.storage.read.ratio";
    private static final String METRIC_DESCRIPTION_IOEXCEPTION_COUNT = "metric.description.externalstoragemanager.ioexception.count";
    private static final String METRIC_DESCRIPTION_IOEXCEPTION_RATE = "metric.description.externalstoragemanager.ioexception.rate";
    private static final String METRIC_DESCRIPTION_THROWABLE_COUNT = "metric.description.externalstoragemanager.throwable.count";
    private static final String METRIC_DESCRIPTION_THROWABLE_RATE = "metric.description.externalstoragemanager.throwable.rate";
    
    /**
     * Compound counters whose value comes from the medium counters added to them, so mediums can
     * come and go.
     */
    protected final CompoundLongCounterMetric totalBytesStored =
        new CompoundLongCounterMetric("total", "bytes stored", resourceManager.getString(METRIC_DESCRIPTION_BYTES_STORED_COUNT));
    protected final CompoundLongCounterMetric totalBytesRead =
        new CompoundLongCounterMetric("total", "bytes read", resourceManager.getString(METRIC_DESCRIPTION_BYTES_READ_COUNT));
    /**
     * Public so that code outside the class can count errors directly.
     */
    public final LongCounterMetric totalIOExceptions = new LongCounterMetric("total", "IO Errors", resourceManager.getString(METRIC_DESCRIPTION_IOEXCEPTION_COUNT));
    public final LongCounterMetric totalThrowables = new LongCounterMetric("total", "Non-IO Errors", resourceManager.getString(METRIC_DESCRIPTION_THROWABLE_COUNT));
    
    /**
     * Adds the medium's two byte counters to the totals; unregisterMedium has to remove the same
     * counter objects.
     */
    public void registerMedium(StorageMediumMetrics medium) {
        totalBytesStored.addMetric(medium.getTotalBytesStoredMetric());
        totalBytesRead.addMetric(medium.getTotalBytesReadMetric());
    }

    public void unregisterMedium(StorageMediumMetrics medium) {
        totalBytesStored.removeMetric(medium.getTotalBytesStoredMetric());
        totalBytesRead.removeMetric(medium.getTotalBytesReadMetric());
    }
    
    /**
     * Each rate metric wraps one of the counters added above.
     */
    public void registerMetrics(IMonitor monitor) {
        monitor.addMetric(this, totalBytesStored);
        monitor.addMetric(this, totalBytesRead);
        monitor.addMetric(this, totalIOExceptions);
        monitor.addMetric(this, totalThrowables);
        monitor.addMetric(this, new RateMetric(totalBytesStored, resourceManager.getString(METRIC_DESCRIPTION_BYTES_STORED_RATE)));
        monitor.addMetric(this, new RateMetric(totalBytesRead, resourceManager.getString(METRIC_DESCRIPTION_BYTES_READ_RATE)));
        monitor.addMetric(this, new RateMetric(totalIOExceptions, resourceManager.getString(METRIC_DESCRIPTION_IOEXCEPTION_RATE)));
        monitor.addMetric(this, new RateMetric(totalThrowables, resourceManager.getString(METRIC_DESCRIPTION_THROWABLE_RATE)));
        // Bytes read over bytes stored: reading everything once that was stored gives 1.
        monitor.addMetric(this, new RatioMetric("external storage", "read ratio", resourceManager.getString(METRIC_DESCRIPTION_STORAGE_READ_RATIO ), totalBytesRead, totalBytesStored));
    }
    
}
