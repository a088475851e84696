/*
 * Queue settings for per-probe MetricsContainer capture, read by AbstractQueue's constructor
 * through the overridden hooks. The small bounds override the shared defaults: queueSize =
 * min(max(1, 500), 10) = 10, packetMaxSize = min(100, 10) = 10, packetSize = min(max(1, 200), 10)
 * = 10, and minSizeToFlush then defaults to 10, so a full queue is drained in one flush.
 */
package com.melsaro.neptune.capture.metrics;

import com.melsaro.diagnostics.common.net.httpProxy.rclient.ICommandTask;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.neptune.capture.queue.AbstractQueue;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer;

// Extends AbstractQueue to suit MetricsQueue needs, message is a com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer
public class MetricsQueue extends AbstractQueue
{
	public MetricsQueue(PropertiesUtil properties, String probeId)
	{
		super(properties,  IFlushableQueue.FlushableQueueName.Metrics, probeId);
	}

	@Override
	protected String getQueueSizePropertyName()
	{
		return "metrics.queue.size";
	}
	@Override
	protected int getQueueMaxSize(PropertiesUtil properties)
	{
		// This bound must be raised before metrics.queue.size can take effect above 10, because
		// the queue size is clamped to it.
		return properties.getProperty("metrics.queue.max.size", 10);
	}
	@Override
	protected int getQueueMinSize(PropertiesUtil properties)
	{
		return properties.getProperty("metrics.queue.min.size", 1);
	}

	@Override
	protected String getPacketSizePropertyName()
	{
		return "metrics.packet.size";
	}
	@Override
	protected int getPacketMinSize(PropertiesUtil properties)
	{
		return properties.getProperty("metrics.packet.min.size", 1);
	}
	@Override
	protected int getPacketMaxSize(PropertiesUtil properties)
	{
		return properties.getProperty("metrics.packet.max.size", 100);
	}

	@Override
	protected String getMinSizeToFlushPropertyName()
	{
		return "metrics.min_count_to_flush.size";
	}

    public String getTaskName()
    {
        return ICommandTask.CommandTaskName.METRICS_PROBE_DATA.name();
    }
    
	@Override
	protected String getVerboseLoggerPropertyName()
	{
		return "verbose_logger.metrics.enabled";
	}
	@Override
	protected String getDebugLoggerPropertyName()
	{
		return "debug_logger.metrics.enabled";
	}
	@Override
	public boolean isKnownObject(Object o)
	{
		// GenericVerboseLogger uses this to warn about flushed objects that are not
		// MetricsContainer.
		return o instanceof MetricsContainer;
	}

}
