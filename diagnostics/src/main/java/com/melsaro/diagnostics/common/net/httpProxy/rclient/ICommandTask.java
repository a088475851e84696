/*
 * Describes a scheduled command: its task name, the HTTP command to send, how often it runs and
 * whether it repeats, the base path for replies and its API version.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.httpProxy.HttpCommand;

public interface ICommandTask
{
	public enum CommandTaskName
	{
		METRICS_PROBE_DATA,
		LOGS_PROBE_DATA,
		MOBILE_INTEGRATION_PROBE_DATA,
		ACTIVE_INTEGRATION_PROBE_DATA,
		CROSS_VM_PROBE_DATA,
		SELECTED_CP_PROBE_DATA,
		AVAILABILITY_DATA,
		INSTANCE_METRICS;
	}

	public int getInterval();

	public boolean isPeriodic();

	public CommandTaskName getTaskName();

	public HttpCommand getCommand();

	public String getReplyUrlBase();

	public int getApiVersion();

}
