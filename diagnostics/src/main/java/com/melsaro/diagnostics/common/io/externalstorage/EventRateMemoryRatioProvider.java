/*
 * Estimates the memory that buffering needs as event rate times average transaction duration times
 * a fixed size per node, and compares it with half the maximum heap. sample() recomputes the
 * target storage ratio from the monitor's event-rate and transaction-duration metrics;
 * getTargetStorageRatio and getValue only report the last result. Metrics missing at construction
 * are looked up again on each sample.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.modules.monitoring.AbstractMonitorMetric;
import com.melsaro.diagnostics.common.modules.monitoring.AverageDurationMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.ISamplingMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RateMetric;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

/**
 * This ratio provider uses monitor metrics for average event rate and average transaction
 * duration to estimate how much memory we need to buffer data.
 */
public class EventRateMemoryRatioProvider extends AbstractMonitorMetric implements IRatioProvider, ISamplingMetric {
    static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

    private static final String METRIC_DESCRIPTION_STORAGE_RATIO = "metric.description.eventratememoryratioprovider.storage.ratio";
    /**
     * Estimated bytes per buffered event, the factor in the memory estimate.
     */
    private static final int AVERAGE_METHOD_INSTANCE_NODE_SIZE = 111;
    
    private static final long MAX_MEMORY; 
    
    static {
    	Runtime runtime = Runtime.getRuntime();
    	// Half of the maximum heap, fixed when the class loads.
    	MAX_MEMORY = runtime.maxMemory()/2;
    }
    
    /**
     * Stays 1.0 until a sample with a positive duration and both metrics present.
     */
    private float targetRatio = 1.0f;
    private RateMetric eventRate;
    private AverageDurationMetric averageTxnDuration;
    private IMonitor monitor;

    public EventRateMemoryRatioProvider(PropertiesUtil properties, IMonitor monitor) {
        super("target", "storage ratio", resourceManager.getString(METRIC_DESCRIPTION_STORAGE_RATIO));
        this.monitor = monitor;
        eventRate = (RateMetric) monitor.findMetric("EventListener", RateMetric.class, null, "events/sec");
        averageTxnDuration = (AverageDurationMetric) monitor.findMetric("Aggregator", AverageDurationMetric.class, "running average", "transaction duration");
    }
    
    public float getTargetStorageRatio() {
        return targetRatio;
    }

    public Number getValue() {        
        return getTargetStorageRatio();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

	public void sample() {
		if(eventRate == null) {
			eventRate = (RateMetric) monitor.findMetric("EventListener", RateMetric.class, null, "events/sec");			
		}
		if(averageTxnDuration == null) {
			averageTxnDuration = (AverageDurationMetric) monitor.findMetric("Aggregator", AverageDurationMetric.class, "running average", "transaction duration");
		}		
		// Without both metrics, sampling leaves the ratio unchanged.
		if(eventRate == null || averageTxnDuration == null) {
			return;
		}
		@SuppressWarnings({ "boxing" })
		final float duration = ((float) averageTxnDuration.doubleValue())/1000f;
		@SuppressWarnings({ "boxing" })
		final float rate = (float) eventRate.doubleValue();
		// A zero or negative duration keeps the previous ratio.
		if(0.0 < duration ) {
			// Example: rate 5000 and a scaled duration of 2.0 give 5000 x 2 x 111 = 1,110,000
			// bytes.
			final float estMemory = rate * duration * AVERAGE_METHOD_INSTANCE_NODE_SIZE;
			if( estMemory < MAX_MEMORY) {
				targetRatio = 0.0f;
			} else {
				// if average memory needed to buffer method instances estMemory is higher then
				// MAX_MEMORY then we store only part of it, while
				// rest is purged to external storage medium
				targetRatio = 1.0f - (MAX_MEMORY/estMemory);
			}
		}
	}

}
