package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * Call-profile probe data task that uses the selected_cp property names and its own queue.
 */
public class SelectedCPProbeDataCommandTask extends
		CallProfileProbeDataCommandTask {

	public SelectedCPProbeDataCommandTask(PropertiesUtil props,
			InternalCommSecurityManager icsm) {
		super(props, icsm);
	}

	@Override
	protected String getIntervalPropertyName() {
		return "selected_cp.probe.data.task.interval";
	}

	@Override
	protected String geMaxPacketsToSendPropertyName() {
		return "selected_cp.probe.data.task.max.packets.to.send";
	}

	@Override
	public ICommandTask.CommandTaskName getTaskName() {
		return ICommandTask.CommandTaskName.SELECTED_CP_PROBE_DATA;
	}

	@Override
	public IFlushableQueue.FlushableQueueName getQueueName() {
		return IFlushableQueue.FlushableQueueName.SelectedCallProfile;
	}
}
