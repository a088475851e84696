/*
 * Call-profile probe data task for mobile integration. It keeps the inherited behaviour and
 * overrides the interval and packet-cap property keys, the task name and the MobileIntegration
 * queue.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

public class MobileIntegrationProbeDataCommandTask extends CallProfileProbeDataCommandTask
{

	public MobileIntegrationProbeDataCommandTask(PropertiesUtil props, InternalCommSecurityManager icsm)
	{
		super(props, icsm);
	}

	@Override
	protected String getIntervalPropertyName()
	{
		return "mobile_integration.probe.data.task.interval";
	}

	@Override
	protected String geMaxPacketsToSendPropertyName()
	{
		return "mobile_integration.probe.data.task.max.packets.to.send";
	}

	@Override
	public CommandTaskName getTaskName()
	{
		return CommandTaskName.MOBILE_INTEGRATION_PROBE_DATA;
	}

	@Override
	public IFlushableQueue.FlushableQueueName getQueueName()
	{
		return IFlushableQueue.FlushableQueueName.MobileIntegration;
	}

}
