/*
 * Queue-based probe data task for log traces. It names the properties for its interval and packet
 * cap, the LogTrace queue, the LOG_MESSAGE_THRIFT_NUMBERED encoding, the /dataIn/LogsData reply
 * path and the LOG_TRACE API version. The shared base class uses these.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.ProbeAPIVersions;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

public class LogsProbeDataCommandTask extends AbstractQueueProbeDataCommandTask
{
	public LogsProbeDataCommandTask(PropertiesUtil props, InternalCommSecurityManager icsm)
	{
		super(props, icsm);
	}

	@Override
	protected String getIntervalPropertyName()
	{
		return "logs.probe.data.task.interval";
	}

	/**
	 * Property key holding the maximum number of packets this task may send.
	 */
	@Override
	protected String geMaxPacketsToSendPropertyName()
	{
		return "logs.probe.data.task.max.packets.to.send";
	}

	@Override
	public CommandTaskName getTaskName()
	{
		return CommandTaskName.LOGS_PROBE_DATA;
	}

	@Override
	protected StreamEncoding getStreamEncoding()
	{
		return StreamEncoding.LOG_MESSAGE_THRIFT_NUMBERED;
	}

	public String getReplyUrlBase()
	{
		return "/dataIn/LogsData";
	}

	@Override
	public IFlushableQueue.FlushableQueueName getQueueName()
	{
		return IFlushableQueue.FlushableQueueName.LogTrace;
	}

	public int getApiVersion()
	{
		return ProbeAPIVersions.LOG_TRACE;
	}
}
