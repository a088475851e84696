/*
 * Queue settings for per-probe LogMessage capture: each hook returns a property name or a
 * property-read bound, and AbstractQueue's constructor clamps them into queue, packet and
 * flush-threshold sizes. With nothing configured, queueSize = min(max(200, 500), 10000) = 500,
 * packetSize = min(max(100, 200), min(1000, 500)) = 200, and minSizeToFlush defaults to that 200.
 */
package com.melsaro.neptune.capture.logtrace;

import com.melsaro.diagnostics.common.data.LogMessage;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.ICommandTask;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.neptune.capture.queue.AbstractQueue;

public class LogTraceQueue extends AbstractQueue
{

	public LogTraceQueue(final PropertiesUtil properties, final String probeId)
	{
		super(properties,  IFlushableQueue.FlushableQueueName.LogTrace, probeId);
	}

	@Override
	protected String getQueueSizePropertyName()
	{
		return "log_trace.queue.size";
	}
	@Override
	protected int getQueueMaxSize(PropertiesUtil properties)
	{
		return properties.getProperty("log_trace.queue.max.size", 10000);
	}
	@Override
	protected int getQueueMinSize(PropertiesUtil properties)
	{
		return properties.getProperty("log_trace.queue.min.size", 200);
	}

	@Override
	protected String getPacketSizePropertyName()
	{
		return "log_trace.packet.size";
	}
	@Override
	protected int getPacketMinSize(PropertiesUtil properties)
	{
		return properties.getProperty("log_trace.packet.min.size", 100);
	}
	@Override
	protected int getPacketMaxSize(PropertiesUtil properties)
	{
		return properties.getProperty("log_trace.packet.max.size", 1000);
	}

	@Override
	protected String getMinSizeToFlushPropertyName()
	{
		return "log_trace.min_count_to_flush.size";
	}

    public String getTaskName()
    {
        // Names the command task that carries this queue's flushes, as the enum constant's name.
        return ICommandTask.CommandTaskName.LOGS_PROBE_DATA.name();
    }
    
	@Override
	protected String getVerboseLoggerPropertyName()
	{
		return "verbose_logger.log_trace.enabled";
	}
	@Override
	protected String getDebugLoggerPropertyName()
	{
		return "debug_logger.log_trace.enabled";
	}
	@Override
	public boolean isKnownObject(Object o)
	{
		// Lets listeners such as GenericVerboseLogger tell expected LogMessage entries apart from
		// anything else in a flush.
		return o instanceof LogMessage;
	}

}
