/*
 * Points the call-profile queue task at the active integration queue, reusing the parent's
 * encoding, reply path and API version and adding only its own property keys, task name and queue.
 * The base constructor reads the max-packets key from this class during construction, so that
 * override must return a constant.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * This class is used for sending data from the active integration queue to the server.
 */
public class ActiveIntegrationProbeDataCommandTask extends CallProfileProbeDataCommandTask {

    public ActiveIntegrationProbeDataCommandTask(PropertiesUtil props, InternalCommSecurityManager icsm) {
        super(props, icsm);
    }

    @Override
    protected String getIntervalPropertyName() {
        return "active_integration.probe.data.task.interval";
    }

    @Override
    protected String geMaxPacketsToSendPropertyName() {
        return "active_integration.probe.data.task.max.packets.to.send";
    }

    @Override
    public ICommandTask.CommandTaskName getTaskName() {
        return ICommandTask.CommandTaskName.ACTIVE_INTEGRATION_PROBE_DATA;
    }
    

    @Override
    public IFlushableQueue.FlushableQueueName getQueueName() {
        // computeResponseToRemote flushes every queue the manager returns under this name and
        // sends all their events in one response.
        return IFlushableQueue.FlushableQueueName.ActiveIntegration;
    }
}
